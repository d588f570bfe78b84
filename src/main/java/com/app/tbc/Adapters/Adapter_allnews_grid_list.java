/*
 * Renders news rows, each a map of string fields, into grid cells with a title, a date line, a
 * category hashtag, an image, an optional video length, a favourite icon and a horizontal tag
 * strip. A cell tap picks a details screen from the row's paid, type and series fields and
 * launches it with the row's ids as extras, asking for login first on paid rows. A favourite tap
 * calls fav_api, which writes the server's reply into the same row map before notifyDataSetChanged
 * rebinds the grid. That list is the state shared between binding and the network callback.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.News_Details;
import com.app.tbc.Home.Video_details;
import com.app.tbc.Home.Video_series;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity used for inflating, image loading, preferences, toasts and starting screens,
 * plus the rows it renders; list index i is grid position i.
 */
public class Adapter_allnews_grid_list extends RecyclerView.Adapter {
    Activity activity;
    /**
     * Each row maps field names such as news_title, news_type, news_is_paid, is_favourite and
     * news_tags to strings. Bind and click code call equalsIgnoreCase on several of these, so a
     * row missing one of them throws NullPointerException.
     */
    ArrayList<HashMap<String, String>> categoryTopMost_list;
    private Dialog dialog_subcrip;

    /**
     * Stores the caller's list rather than a copy, so the row maps changed by fav_api are the
     * caller's own.
     */
    public Adapter_allnews_grid_list(Activity activity, ArrayList<HashMap<String, String>> categoryTopMost_list) {
        this.activity = activity;
        this.categoryTopMost_list = categoryTopMost_list;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself; the parent is
        // passed so the layout's size attributes resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adptr_allnews_grid_list_item, parent, false);

        MyViewHolder holder = new MyViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainholder, final int position) {
        final MyViewHolder holder = (MyViewHolder) mainholder;

        holder.tv_new_title.setText(categoryTopMost_list.get(position).get("news_title"));
        // Builds the date line as time, then the relative age in parentheses, then the author:
        // "10:30", "2 hours ago" and "Desk" give "10:30 (2 hours ago) By Desk". A missing key is
        // concatenated as the text null.
        holder.tv_news_date.setText(categoryTopMost_list.get(position).get("news_add_time") + " (" + categoryTopMost_list.get(position).get("time_ago") + ") By " + categoryTopMost_list.get(position).get("news_add_by"));
        holder.tv_hashtag.setText("#" + categoryTopMost_list.get(position).get("cat_title"));
        // Picasso loads the image asynchronously and replaces any pending load into this recycled
        // ImageView, so the cell ends with the current row's image.
        Picasso.with(activity).load(categoryTopMost_list.get(position).get("news_image_url")).into(holder.iv_news_img);


        // A favourite tap needs the stored is_login flag to equal "1" and a working connection.
        // Without login, the shared signup or login dialog opens and no request is sent.
        holder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                        // Uses the position captured when this cell was bound; fav_api's
                        // notifyDataSetChanged rebinds the cells and so replaces these listeners.
                        fav_api(categoryTopMost_list.get(position).get("news_id"), position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }
            }
        });


        // news_type "2" marks a video row, which shows the overlay with its length. Both branches
        // set visibility because a recycled cell may still show a previous row's overlay.
        if (categoryTopMost_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            holder.rl_video_view.setVisibility(View.VISIBLE);
            holder.vid_time.setText(categoryTopMost_list.get(position).get("news_video_length"));
        } else {
            holder.rl_video_view.setVisibility(View.GONE);
        }

        if (categoryTopMost_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            holder.tv_paid.setVisibility(View.GONE);
        } else {
            holder.tv_paid.setVisibility(View.GONE);
        }

        // Routes a cell tap. A free row (news_is_paid "0") opens at once; any other value first
        // needs is_login "1", or else the signup or login dialog shows. A video row whose
        // news_is_video_series is not "0" opens the series screen by news_video_parent_id, any
        // other video row opens video details, and everything else opens news details.
        holder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryTopMost_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {
                    if (categoryTopMost_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                        if (!categoryTopMost_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                            Intent i_video_series = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i_video_series.putExtra("video_parent_id", categoryTopMost_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(i_video_series);
                        } else {
                            // Detail screens receive news_id, this grid position and the flag
                            // value 3 as extras.
                            Intent i_video_details = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i_video_details.putExtra("news_id", categoryTopMost_list.get(position).get("news_id"));
                            i_video_details.putExtra("position", position);
                            i_video_details.putExtra("flag", 3);
                            activity.startActivity(i_video_details);
                        }
                    } else {
                        Intent it_news_details = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it_news_details.putExtra("news_id", categoryTopMost_list.get(position).get("news_id"));
                        it_news_details.putExtra("position", position);
                        it_news_details.putExtra("flag", 3);
                        activity.startActivity(it_news_details);
                    }
                } else {

                    // Paid rows reach the same three destinations as free rows, but only when the
                    // stored login flag is "1".
                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                        if (categoryTopMost_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                            if (!categoryTopMost_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                                Intent i_video_series = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i_video_series.putExtra("video_parent_id", categoryTopMost_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(i_video_series);
                            } else {
                                Intent i_video_details = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i_video_details.putExtra("news_id", categoryTopMost_list.get(position).get("news_id"));
                                i_video_details.putExtra("position", position);
                                i_video_details.putExtra("flag", 3);
                                activity.startActivity(i_video_details);
                            }
                        } else {
                            Intent it_news_details = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it_news_details.putExtra("news_id", categoryTopMost_list.get(position).get("news_id"));
                            it_news_details.putExtra("position", position);
                            it_news_details.putExtra("flag", 3);
                            activity.startActivity(it_news_details);
                        }
                    } else {
                        MainActivity.dialog_signup_login();
                    }
                }

            }
        });


        // Picks the heart icon from is_favourite, which fav_api overwrites with the server's value
        // before rebinding; "1" shows like_selected and anything else shows like.
        if (categoryTopMost_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            holder.btn_fav1.setImageResource(R.drawable.like_selected);
        } else {
            holder.btn_fav1.setImageResource(R.drawable.like);
        }


        // An empty news_tags hides the strip with INVISIBLE, which keeps its layout space.
        // Otherwise every whitespace character is removed before splitting on commas, so " news,
        // sports ,tech" becomes news, sports and tech.
        if(!categoryTopMost_list.get(position).get("news_tags").equalsIgnoreCase("")){
            List<String> taglist = Arrays.asList(categoryTopMost_list.get(position).get("news_tags").replaceAll("\\s","").split(","));

            holder.rv_tag.setVisibility(View.VISIBLE);
            // A fresh horizontal layout manager and Adapter_tag are built on every bind, so a
            // recycled cell shows the tags of the row now bound to it.
            holder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag = new Adapter_tag(activity, taglist);
            holder.rv_tag.setAdapter(adapter_tag);
        }else {
            holder.rv_tag.setVisibility(View.INVISIBLE);
        }

    }

    private void dialog_subcription() {
        dialog_subcrip = new Dialog(activity);
        dialog_subcrip.getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_subcrip.getWindow().setBackgroundDrawable(
                new ColorDrawable(activity.getResources().getColor(R.color.blue_light_tran)));
        dialog_subcrip.setContentView(R.layout.dialoge_subcription);
        dialog_subcrip.show();
    }

    @Override
    public int getItemCount() {
        return categoryTopMost_list.size();
    }

    /**
     * Looks up each child view once when the cell is created, so binding only sets content;
     * btn_fav receives the favourite tap and btn_fav1 is the image whose drawable shows the state.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ll_main;
        private final RelativeLayout rl_video_view;
        private final ImageView iv_news_img;
        private final ImageView btn_fav1;
        private final RelativeLayout btn_fav;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final TextView tv_paid;
        private final TextView vid_time;
        private final TextView tv_hashtag;
        private final RecyclerView rv_tag;


        public MyViewHolder(View view) {
            super(view);
            ll_main = view.findViewById(R.id.ll_main);
            rl_video_view = view.findViewById(R.id.rl_video_view);
            iv_news_img = view.findViewById(R.id.iv_news_img);
            btn_fav1 = view.findViewById(R.id.btn_fav1);
            btn_fav = view.findViewById(R.id.btn_fav);
            tv_new_title = view.findViewById(R.id.tv_new_title);
            tv_news_date = view.findViewById(R.id.tv_news_date);
            tv_paid = view.findViewById(R.id.tv_paid);
            vid_time = view.findViewById(R.id.vid_time);
            tv_hashtag = view.findViewById(R.id.tv_hashtag);
            rv_tag = view.findViewById(R.id.rv_tag);
        }


    }

    /**
     * Posts the row's news_id to Base_Url + "favouriteNews". On
     * status "1" the server's is_favourite value is written into the row at the given position.
     * Any other status shows the server message in a toast, and network errors are only logged.
     */
    private void fav_api(String news_id, final int position) {
        // The request body carries the stored security_key as api_key, user_id, and language_flag
        // as lang, each an empty string when not stored, plus the tapped news_id.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));

            Log.e("responce", jsonObject.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                activity.getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_fav", response.toString());

                        try {
                            // Only status "1" changes the row: data.is_favourite replaces the
                            // row's value, and notifyDataSetChanged rebinds so the heart icon
                            // follows it. A missing field raises JSONException, which is printed
                            // and leaves the row unchanged.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                categoryTopMost_list.get(position).put("is_favourite", jsonObject.getString("is_favourite"));
                                notifyDataSetChanged();
                            } else {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        // Each attempt may wait 20000 ms, that is 20 seconds. retry rethrows the error it
        // receives, so a failed attempt goes straight to onErrorResponse without a retry.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // Builds a new Volley queue for this call and adds the request, which runs off the main
        // thread. Volley delivers the listeners back on the main thread, where changing the
        // adapter is allowed.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);

        requestQueue.add(request);

    }
}
