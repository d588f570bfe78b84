/*
 * Shows a list of news records in RecyclerView rows. Each record is a map of string fields from
 * the server, and a row shows its title, a date line, a category hashtag, an image, the favourite
 * state, a video length overlay and a horizontal tag strip. Tapping a row opens a video series,
 * video or article screen, chosen from the record's type fields; paid records need a logged-in
 * user. The favourite button calls fav_api, which writes the server's new flag into the same map
 * and rebinds every row. The adapter keeps the caller's list reference, so both sides share the
 * same records.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class Adapter_top_stories_list extends RecyclerView.Adapter {

    Activity activity;
    /**
     * Row data. Each map must contain every key read in onBindViewHolder, because equalsIgnoreCase
     * is called directly on the value of news_type, news_is_paid, is_favourite and news_tags.
     */
    ArrayList<HashMap<String, String>> topstories_list;


    public Adapter_top_stories_list(Activity activity, ArrayList<HashMap<String, String>> topstories_list) {
        this.activity = activity;
        this.topstories_list = topstories_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adptr_catdetails_list_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        // The cast holds because onCreateViewHolder only ever creates MyViewHolder.
        final MyViewHolder main_holder = (MyViewHolder) holder;

        main_holder.tv_new_title.setText(topstories_list.get(position).get("news_title"));

        // With add time "10:30", time_ago "2 hours ago" and author "Admin", this line shows "10:30
        // (2 hours ago) By Admin".
        main_holder.tv_news_date.setText(topstories_list.get(position).get("news_add_time") + " (" + topstories_list.get(position).get("time_ago") + ") By " + topstories_list.get(position).get("news_add_by"));
        main_holder.tv_hashtag.setText("#" + topstories_list.get(position).get("cat_title"));

        Picasso.with(activity)
                .load(topstories_list.get(position).get("news_image_url"))
                .into(main_holder.iv_news_img);

        // Only "1", compared without case, shows the selected heart; any other value shows the
        // plain one.
        if (topstories_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            main_holder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            main_holder.btn_fav.setImageResource(R.drawable.like);
        }

        // A news_type of "2" marks a video; only then is the length overlay shown and filled.
        if (topstories_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            main_holder.rl_video_view.setVisibility(View.VISIBLE);
            main_holder.vid_time.setText(topstories_list.get(position).get("news_video_length"));
        } else {
            main_holder.rl_video_view.setVisibility(View.GONE);
        }

        if (topstories_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            main_holder.tv_paid.setVisibility(View.GONE);
        } else {
            main_holder.tv_paid.setVisibility(View.GONE);

        }

        // A request is sent only when the stored is_login flag is "1" and a connection exists.
        // Otherwise the user sees either a toast or the login dialog.
        main_holder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                        // The bound position goes along with the id, so that the response updates
                        // this record's map.
                        fav_api(topstories_list.get(position).get("news_id"), position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }

            }
        });

        // Routing example: a free record with type "2" and news_is_video_series "3" opens
        // Video_series with its parent id. Type "2" with series "0" opens Video_details. Any other
        // type opens News_Details. The else branch applies the same routing to records whose paid
        // flag is anything but "0", but only for logged-in users.
        main_holder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (topstories_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {

                    if (topstories_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                        if (!topstories_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {

                            Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id", topstories_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);

                        } else {
                            Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", topstories_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            // Position and the constant 8 go with the id; the trading list sends 6
                            // in this place.
                            intent.putExtra("flag", 8);
                            activity.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", topstories_list.get(position).get("news_id"));
                        intent.putExtra("position", position);
                        intent.putExtra("flag", 8);
                        activity.startActivity(intent);
                    }
                } else {
                    // Paid records reach the detail screens only for a logged-in user; everyone
                    // else gets the signup/login dialog.
                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {

                        if (topstories_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                            if (!topstories_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {

                                Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id", topstories_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);

                            } else {

                                Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id", topstories_list.get(position).get("news_id"));
                                intent.putExtra("position", position);
                                intent.putExtra("flag", 8);
                                activity.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", topstories_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            intent.putExtra("flag", 8);
                            activity.startActivity(intent);
                        }

                    } else {
                        MainActivity.dialog_signup_login();
                    }
                }
            }
        });

        //news tags

        if (!topstories_list.get(position).get("news_tags").equalsIgnoreCase("")) {
            String tags_str = topstories_list.get(position).get("news_tags");

            // Whitespace is removed before splitting, so "gold, silver ,oil" becomes gold, silver
            // and oil. Arrays.asList returns a fixed-size list. Each bind sets a new layout
            // manager and Adapter_tag, which replaces whatever a recycled holder showed before.
            List<String> taglist = Arrays.asList(tags_str.replaceAll("\\s", "").split(","));

            main_holder.rv_tag.setVisibility(View.VISIBLE);
            main_holder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag = new Adapter_tag(activity, taglist);
            main_holder.rv_tag.setAdapter(adapter_tag);
        } else {
            // INVISIBLE keeps the strip's space in the layout, unlike the GONE used for the video
            // overlay.
            main_holder.rv_tag.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so whoever changes that list must notify the adapter.
        return topstories_list.size();
    }


    /**
     * Looks up each child view once per inflated row, so binds do not search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final ImageView btn_fav;
        private final TextView tv_paid;
        private final TextView vid_time;
        private final TextView tv_hashtag;
        private final RecyclerView rv_tag;

        public MyViewHolder(View view) {
            super(view);
            rl_video_view = (RelativeLayout) view.findViewById(R.id.rl_video_view);
            ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
            iv_news_img = (ImageView) view.findViewById(R.id.iv_news_img);
            tv_new_title = (TextView) view.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) view.findViewById(R.id.tv_news_date);


            btn_fav = (ImageView) view.findViewById(R.id.btn_fav);
            tv_paid = (TextView) view.findViewById(R.id.tv_paid);
            vid_time = (TextView) view.findViewById(R.id.vid_time);
            tv_hashtag = (TextView) view.findViewById(R.id.tv_hashtag);
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);

        }
    }

    /**
     * Builds a JSON body from stored preferences (API key, user id and language, each an empty
     * string when unset) plus the news id. It then POSTs the body to Base_Url + "favouriteNews".
     * On status "1" the row's is_favourite is replaced with the returned value; on any other
     * status the server's message is shown as a toast.
     */
    private void fav_api(final String news_id, final int position) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));

        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever fields were added before the
            // failure.
            e.printStackTrace();
        }


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject object = response.getJSONObject("data");
                                // Writing into the shared map means the next bind reads the new
                                // state. notifyDataSetChanged then rebinds all rows, not just this
                                // one.
                                topstories_list.get(position).put("is_favourite", object.getString("is_favourite"));
                                notifyDataSetChanged();

                            } else {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            // Network and server errors reach this listener but produce no feedback to the user.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // The header map is empty, so no headers are added beyond Volley's defaults.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }

        };

        // Each attempt waits up to 20000 ms. retry rethrows the error, so the first timeout or
        // failure ends the request and goes to the error listener.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        // A new request queue is made on every call; Volley then sends the request off the main
        // thread and delivers the response on it.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjectRequest);
    }
}
