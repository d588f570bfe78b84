/*
 * Binds a list of news rows, each a map of string fields, into cards showing title, date line,
 * category hashtag, image, video length, favourite icon and a horizontal tag strip. Tapping a card
 * opens a video series, video detail or news detail screen, chosen by the news_type,
 * news_is_video_series and news_is_paid fields; paid items also need the stored is_login value to
 * be "1". Tapping the heart calls fav_api, which posts to the favouriteNews endpoint. On success
 * it writes the server's is_favourite value into the row map and rebinds the whole list, and the
 * bind step then swaps the icon. The list and its maps are held by reference, so the caller and
 * this adapter see each other's changes.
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

public class Adapter_all_breakingnews_list extends RecyclerView.Adapter {

    /**
     * Context for layout inflation, Picasso, preferences, toasts, starting screens and building
     * the Volley queue.
     */
    Activity activity;
    /**
     * Shared rows. Binding calls equalsIgnoreCase on news_type, news_is_paid, is_favourite and
     * news_tags, so each row must carry those keys.
     */
    ArrayList<HashMap<String, String>> breaking_list;


    public Adapter_all_breakingnews_list(Activity activity, ArrayList<HashMap<String, String>> breaking_list) {
        this.activity = activity;
        this.breaking_list = breaking_list;
    }

    /**
     * Looks up the card's child views once per inflated item, so each later bind reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_main;
        private final RelativeLayout ll_video_view;
        private final ImageView iv_news_img;
        private final ImageView btn_fav;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final TextView tv_paid;
        private final TextView tv_hashtag;
        private final RecyclerView rv_tag;
        private final TextView vid_time;


        public MyViewHolder(View view) {
            super(view);

            ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
            ll_video_view = (RelativeLayout) view.findViewById(R.id.ll_video_view);
            iv_news_img = (ImageView) view.findViewById(R.id.iv_news_img);
            btn_fav = (ImageView) view.findViewById(R.id.btn_fav);
            tv_new_title = (TextView) view.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) view.findViewById(R.id.tv_news_date);
            tv_paid = (TextView) view.findViewById(R.id.tv_paid);
            vid_time = (TextView) view.findViewById(R.id.vid_time);
            tv_hashtag = (TextView) view.findViewById(R.id.tv_hashtag);
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is still
        // passed so the XML root's layout params are applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_allnews_breaking_news_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever returns MyViewHolder.
        MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_new_title.setText(breaking_list.get(position).get("news_title"));
        // Builds a line such as "10:30 (2 hours ago) By Desk". A missing key is concatenated as
        // the text "null".
        mainHolder.tv_news_date.setText(breaking_list.get(position).get("news_add_time") + " (" + breaking_list.get(position).get("time_ago") + ")" + " By " + breaking_list.get(position).get("news_add_by"));
        mainHolder.tv_hashtag.setText("#" + breaking_list.get(position).get("cat_title"));
        Picasso.with(activity).load(breaking_list.get(position).get("news_image_url")).into(mainHolder.iv_news_img);
        // The listener captures position at bind time. Because fav_api rebinds every row after a
        // change, the captured index matches the list as it was last bound.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an is_login value of "1" counts as logged in. Any other value, including
                // the empty default, opens the sign-up/login dialog and sends no request.
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    // Connectivity is checked first, so an offline user gets a toast instead of a
                    // request.
                    if (InternetConnection.checkConnection(activity)) {
                        fav_api(breaking_list.get(position).get("news_id"), position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }
            }
        });

        // news_type "2" marks a video: the overlay is shown with its length. Other types set GONE
        // so the overlay takes no space. Both branches set visibility because a recycled holder
        // would otherwise keep the previous row's state.
        if (breaking_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            mainHolder.ll_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(breaking_list.get(position).get("news_video_length"));
        } else {
            mainHolder.ll_video_view.setVisibility(View.GONE);
        }

        if (breaking_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            mainHolder.tv_paid.setVisibility(View.GONE);
        } else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        // Free items (news_is_paid "0") open directly. Any other paid value requires is_login "1"
        // and otherwise shows the login dialog. In both cases, news_type "2" with
        // news_is_video_series not "0" opens Video_series by news_video_parent_id, news_type "2"
        // otherwise opens Video_details, and every other type opens News_Details.
        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Skips the tap if the list has been emptied since this row was bound.
                if (breaking_list.size() > 0) {

                    if (breaking_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {

                        if (breaking_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                            if (!breaking_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                                // Every launch from this adapter sets FLAG_ACTIVITY_NEW_TASK.
                                Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id", breaking_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id", breaking_list.get(position).get("news_id"));
                                intent.putExtra("position", position);
                                // The detail screen gets news_id, the adapter position and flag 2.
                                // Adapter_allnews_bottom_list sends flag 1 to the same screens.
                                intent.putExtra("flag", 2);
                                activity.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", breaking_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            intent.putExtra("flag", 2);
                            activity.startActivity(intent);
                        }
                    } else {

                        if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {

                            if (breaking_list.get(position).get("news_type").equalsIgnoreCase("2")) {
                                if (!breaking_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                                    Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("video_parent_id", breaking_list.get(position).get("news_video_parent_id"));
                                    activity.startActivity(intent);

                                } else {
                                    Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("news_id", breaking_list.get(position).get("news_id"));
                                    intent.putExtra("position", position);
                                    intent.putExtra("flag", 2);
                                    activity.startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id", breaking_list.get(position).get("news_id"));
                                intent.putExtra("position", position);
                                intent.putExtra("flag", 2);
                                activity.startActivity(intent);
                            }

                        } else {
                            MainActivity.dialog_signup_login();
                        }
                    }
                }

            }
        });

        // The icon follows the row's is_favourite value. fav_api updates that value and triggers a
        // rebind, which is where a toggle becomes visible.
        if (breaking_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);
        }


        // An empty news_tags hides the strip with INVISIBLE, which keeps its layout space, unlike
        // the GONE used for the video overlay.
        if (!breaking_list.get(position).get("news_tags").equalsIgnoreCase("")) {
            // Removes every whitespace character, then splits on commas. For example, "news, world
            // ,tech" becomes [news, world, tech], and a tag like "top story" becomes "topstory".
            List<String> taglist = Arrays.asList(breaking_list.get(position).get("news_tags").replaceAll("\\s", "").split(","));
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            // Each bind creates a new layout manager and Adapter_tag, replacing whatever the
            // recycled holder last showed.
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag = new Adapter_tag(activity, taglist);
            mainHolder.rv_tag.setAdapter(adapter_tag);
        } else {
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return breaking_list.size();
    }

    /**
     * Builds a JSON body of api_key, user_id, news_id and lang from stored preferences and POSTs
     * it to Base_Url + "favouriteNews". On status "1" it stores the returned is_favourite in the
     * row at pos and rebinds. Any other status shows the server's message as a toast. pos is the
     * adapter index captured when the heart was tapped.
     */
    private void fav_api(String news_id, final int pos) {

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                // Each preference falls back to an empty string when unset, and the request is
                // still sent.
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
                        // status is compared as text. A response without status, message or data
                        // throws JSONException, which is only logged, so the row stays unchanged.
                        if (response.getString("status").equalsIgnoreCase("1")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            breaking_list.get(pos).put("is_favourite", jsonObject.getString("is_favourite"));
                            // Rebinds every row, not just pos, so each click listener captures a
                            // fresh position.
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
                    // No extra headers are sent; the key and user id travel in the JSON body.
                    HashMap<String, String> headers = new HashMap<String, String>();

                    return headers;
                }
            };

            // Each attempt waits up to 20 000 ms. retry rethrows the error, so the first timeout
            // or failure ends the request and goes to the error listener.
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
            // Volley delivers the response on the main thread, which lets onResponse change the
            // list and call notifyDataSetChanged directly.
            RequestQueue requestQueue = Volley.newRequestQueue(activity);
            requestQueue.add(request);
        }

}
