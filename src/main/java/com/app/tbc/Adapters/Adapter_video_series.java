/*
 * Binds a list of video-series entries into RecyclerView rows and handles two kinds of tap on each
 * row. Each entry is a map of strings. onBindViewHolder reads the map at the row's position to
 * fill the title, date line, thumbnail, favourite icon, video length and tags, and it attaches the
 * tap listeners. For a logged-in user with a connection, the favourite button calls fav_api, which
 * POSTs to the favouriteNews endpoint. A successful reply writes the new is_favourite value back
 * into the shared list and redraws every row. Tapping the row opens Video_details, with a login
 * check first for entries that are not free.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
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
import com.app.tbc.Home.Video_details;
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
 * Rows are read from video_series_list by index, and fav_api changes its maps in place, so the
 * caller's list sees favourite changes too.
 */
public class Adapter_video_series extends RecyclerView.Adapter  {
    /**
     * Each map must hold the keys read during binding. is_favourite, news_type, news_is_paid and
     * news_tags are called with equalsIgnoreCase, so a missing key throws NullPointerException
     * during bind.
     */
    ArrayList<HashMap<String, String>> video_series_list;
    /**
     * Serves as the context for Picasso, preferences, toasts, the login dialog, the Volley queue
     * and starting Video_details.
     */
    Activity activity;

    public Adapter_video_series(Activity activity, ArrayList<HashMap<String, String>> video_series_list) {
        this.activity = activity;
        this.video_series_list = video_series_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_video_series_list_item, parent, false);
        final MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_new_title.setText(video_series_list.get(position).get("news_title"));
        // Joins three fields into one line; for example, news_add_time 10:30, time_ago 2 hours ago
        // and news_add_by Editor give "10:30 (2 hours ago) By Editor".
        mainHolder.tv_news_date.setText(video_series_list.get(position).get("news_add_time") +" ("+video_series_list.get(position).get("time_ago")+") "+ "By "+    video_series_list.get(position).get("news_add_by"));

        Picasso.with(activity).load(video_series_list.get(position).get("news_image_url")).into(mainHolder.iv_news_img);

        // position is captured as final and matches the row on screen because notifyDataSetChanged
        // in fav_api rebinds every row and attaches fresh listeners.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Only an is_login value of "1" (in any case) counts as logged in; an absent
                    // preference reads as "" and leads to the login dialog.
                    if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")) {
                        if (InternetConnection.checkConnection(activity)) {
                            fav_api(video_series_list.get(position).get("news_id"), position);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On this screen's window, as the row tap does: the MainActivity-bound form
                        // opened the dialog behind Video_series.
                        MainActivity.dialog_signup_login1(activity);
                    }
            }
        });

        // The icon is set in both branches on every bind because holders are recycled; a view last
        // bound to a favourited row would otherwise keep the selected icon.
        if (video_series_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);
        }

        // A news_type of "2" marks a video, which shows the overlay with its length; any other
        // value hides the overlay with GONE so it takes no space.
        if (video_series_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(video_series_list.get(position).get("news_video_length"));
        } else {
            mainHolder.rl_video_view.setVisibility(View.GONE);
        }

        // Both branches hide tv_paid, so the badge stays hidden whatever news_is_paid holds; that
        // value is used again by the row tap below.
        if (video_series_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            mainHolder.tv_paid.setVisibility(View.GONE);
        } else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact string "0" counts as free and skips the login check; any other
                // value, including "1", needs is_login "1" first.
                if(video_series_list.get(position).get("news_is_paid").equalsIgnoreCase("0"))
                {
                    // The intent carries news_id, the row position and flag 5 for Video_details to
                    // read, and FLAG_ACTIVITY_NEW_TASK is set on it.
                    Intent intent=new Intent(activity,Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("news_id",video_series_list.get(position).get("news_id"));
                    intent.putExtra("position",position);
                    intent.putExtra("flag",5);
                    activity.startActivity(intent);
                }else
                {
                    if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1"))
                    {
                        Intent intent=new Intent(activity,Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id",video_series_list.get(position).get("news_id"));
                        intent.putExtra("position",position);
                        intent.putExtra("flag",5);
                        activity.startActivity(intent);

                    }else
                    {
                        MainActivity.dialog_signup_login1(activity);
                    }
                }
            }
        });

        // Empty news_tags hides the tag strip with INVISIBLE, which unlike GONE keeps its space in
        // the layout.
        if(!video_series_list.get(position).get("news_tags").equalsIgnoreCase(""))
        {
            // All whitespace is removed before splitting, so " news, sports " becomes [news,
            // sports] and "world cup" becomes "worldcup". split drops trailing empty pieces, so
            // "a,b," gives two tags.
            String[] arr = video_series_list.get(position).get("news_tags").replaceAll("\\s","").split(",");
            List<String> taglist=Arrays.asList(arr);
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            // A new layout manager and a new Adapter_tag are built on every bind, replacing
            // whatever the recycled holder had before.
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag=new Adapter_tag(activity,taglist);
            mainHolder.rv_tag.setAdapter(adapter_tag);
        }else
        {
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return video_series_list.size();
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse these references
     * instead of searching the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final ImageView btn_fav;
        private final TextView tv_new_title, tv_news_date, tv_paid, vid_time;
        private final RecyclerView rv_tag;
        private final RelativeLayout rl_video_view;

        public MyViewHolder(View view) {
            super(view);
            ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
            iv_news_img = (ImageView) view.findViewById(R.id.iv_news_img);
            btn_fav = (ImageView) view.findViewById(R.id.btn_fav);
            tv_new_title = (TextView) view.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) view.findViewById(R.id.tv_news_date);
            tv_paid = (TextView) view.findViewById(R.id.tv_paid);
            vid_time = (TextView) view.findViewById(R.id.vid_time);
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);
            rl_video_view = (RelativeLayout) view.findViewById(R.id.rl_video_view);
        }
    }

    /**
     * Builds the body from stored preferences (security_key sent as api_key, user_id, and
     * language_flag sent as lang) plus news_id, then sends it asynchronously; position names the
     * row to update when the reply arrives.
     */
    private void fav_api(final String news_id, final int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key","") );
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id",""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang",PreferenceUtil.getData(activity).getString("language_flag",""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_fav", response.toString());

                        try {
                            // A status of "1" means success: data.is_favourite is copied into the
                            // row's map, and notifyDataSetChanged rebinds so the icon check in
                            // onBindViewHolder shows it. Any other status toasts the server's
                            // message. A reply missing one of these fields throws JSONException,
                            // which is only printed, and the row is left unchanged.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject data = response.getJSONObject("data");
                                video_series_list.get(position).put("is_favourite", data.getString("is_favourite"));
                                notifyDataSetChanged();
                            } else  {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures are only logged; the icon and the list stay as they
                // were.
                Log.d("VolleyError", "Error: " + error.getMessage());

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No custom headers are sent; the credentials travel in the JSON body as api_key.
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt waits up to 20000 ms. retry rethrows the error at once, so Volley makes no
        // second attempt and passes the failure to onErrorResponse.
        mJsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(mJsonObjectRequest);
    }

}
