/*
 * Binds a list of news rows, each a map of string fields, into cards with title, date line,
 * hashtag, image, video overlay, favourite icon and a tag strip. A card tap routes to
 * Video_series, Video_details or News_Details according to news_type, news_is_video_series and
 * news_is_paid, and paid items need is_login "1". The heart tap runs fav_api against the
 * favouriteNews endpoint. The returned is_favourite is written back into the shared row map, and a
 * full rebind then redraws the icon. Detail screens receive flag 1, while
 * Adapter_all_breakingnews_list sends flag 2 to the same screens.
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

public class Adapter_allnews_bottom_list extends RecyclerView.Adapter {

    /**
     * Context used for inflation, image loading, preferences, toasts, launching screens and the
     * request queue.
     */
    Activity activity;
    /**
     * Rows shared with the caller. news_type, news_is_paid, is_favourite and news_tags must be
     * present, because bind calls equalsIgnoreCase on each of them.
     */
    ArrayList<HashMap<String, String>> latest_list;

    /**
     * Holds the card's child views, found once when the item is inflated.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView tv_paid;
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final ImageView btn_fav;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final TextView vid_time;
        private final TextView tv_hashtag;
        private final RecyclerView rv_tag;


        public MyViewHolder(View view) {
            super(view);

            tv_paid = (TextView) view.findViewById(R.id.tv_paid);
            rl_video_view = (RelativeLayout) view.findViewById(R.id.rl_video_view);
            ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
            iv_news_img = (ImageView) view.findViewById(R.id.iv_news_img);
            btn_fav = (ImageView) view.findViewById(R.id.btn_fav);
            tv_new_title = (TextView) view.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) view.findViewById(R.id.tv_news_date);
            vid_time = (TextView) view.findViewById(R.id.vid_time);
            tv_hashtag = (TextView) view.findViewById(R.id.tv_hashtag);
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);
        }
    }


    public Adapter_allnews_bottom_list(Activity activity, ArrayList<HashMap<String, String>> latest_list) {
        this.activity = activity;
        this.latest_list = latest_list;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false leaves attaching to RecyclerView, while parent supplies the layout
        // params for the XML root.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_allnews_bootom_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder returns only MyViewHolder, so this cast always matches.
        MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_new_title.setText(latest_list.get(position).get("news_title"));
        // For example, add time "09:15", time_ago "5 min ago" and author "Desk" give "09:15 (5 min
        // ago) By Desk".
        mainHolder.tv_news_date.setText(latest_list.get(position).get("news_add_time") + " (" + latest_list.get(position).get("time_ago") + ")" + " By " + latest_list.get(position).get("news_add_by"));
        mainHolder.tv_hashtag.setText("#" + latest_list.get(position).get("cat_title"));
        Picasso.with(activity).load(latest_list.get(position).get("news_image_url")).into(mainHolder.iv_news_img);

        // position is captured when the row is bound. After fav_api's full rebind, each row gets a
        // listener with its current index.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any is_login value other than "1", including the empty default, shows the
                // sign-up/login dialog instead of calling the server.
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                        fav_api(latest_list.get(position).get("news_id"), position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }
            }
        });

        // The icon tracks is_favourite, which fav_api overwrites before rebinding.
        if (latest_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);
        }


        // Only news_type "2" shows the video overlay and its length. Both branches set visibility
        // so a recycled holder does not keep the previous row's overlay.
        if (latest_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(latest_list.get(position).get("news_video_length"));
        } else {
            mainHolder.rl_video_view.setVisibility(View.GONE);
        }

        if (latest_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            mainHolder.tv_paid.setVisibility(View.GONE);
        } else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        // Free rows (news_is_paid "0") open without a login check. Other rows need is_login "1" or
        // show the login dialog. For video rows (news_type "2"), a news_is_video_series value
        // other than "0" opens the series by news_video_parent_id, and "0" opens the single video.
        // All other types open News_Details.
        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the breaking-news adapter, this handler has no size check on the list
                // before reading the row.
                if (latest_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {

                    if (latest_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                        if (!latest_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                            Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id", latest_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);

                        } else {

                            Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", latest_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            // The detail screen receives news_id, the adapter position and flag 1.
                            intent.putExtra("flag", 1);
                            activity.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", latest_list.get(position).get("news_id"));
                        intent.putExtra("position", position);
                        intent.putExtra("flag", 1);
                        activity.startActivity(intent);
                    }
                } else {

                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {

                        if (latest_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                            if (!latest_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                                Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id", latest_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);

                            } else {

                                Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id", latest_list.get(position).get("news_id"));
                                intent.putExtra("position", position);
                                intent.putExtra("flag", 1);
                                activity.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", latest_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            intent.putExtra("flag", 1);
                            activity.startActivity(intent);
                        }
                    } else {
                        MainActivity.dialog_signup_login();
                    }
                }
            }
        });


        // An empty news_tags makes the strip INVISIBLE, so it keeps its space, whereas the video
        // overlay uses GONE.
        if (!latest_list.get(position).get("news_tags").equalsIgnoreCase("")) {
            // Whitespace is removed everywhere before splitting on commas. For example, " sport ,
            // local" gives [sport, local], and "live feed" becomes "livefeed".
            List<String> taglist = Arrays.asList(latest_list.get(position).get("news_tags").replaceAll("\\s", "").split(","));
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            // Each bind installs a new horizontal layout manager and Adapter_tag, overwriting the
            // recycled holder's previous tags.
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag = new Adapter_tag(activity, taglist);
            mainHolder.rv_tag.setAdapter(adapter_tag);
        } else {
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return latest_list.size();
    }


    /**
     * POSTs api_key, user_id, news_id and lang, taken from preferences, as JSON to Base_Url +
     * "favouriteNews". Status "1" copies data.is_favourite into the row at pos and rebinds. Any
     * other status toasts the server's message.
     */
    private void fav_api(String news_id, final int pos) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Unset preferences become empty strings, and the request is still sent.
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {
                    // A missing status, message or data field throws JSONException, which is only
                    // printed, so the row keeps its old value.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        latest_list.get(pos).put("is_favourite", jsonObject.getString("is_favourite"));
                        // Rebinds all rows, refreshing both the icon at pos and the positions
                        // captured by every listener.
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header map stays empty; credentials are carried in the request body.
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt may take up to 20 000 ms. retry rethrows immediately, so the first failure
        // is final and reaches the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // Volley runs onResponse on the main thread, so the list update and notifyDataSetChanged
        // happen on the UI thread.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(request);
    }


}
