/*
 * Binds category news entries, each a map of strings, into RecyclerView rows and routes taps on
 * them to the matching screen. onBindViewHolder fills the title, date line, category hashtag,
 * thumbnail, favourite icon, video length and tags, and attaches two listeners. For a logged-in
 * user with a connection, the favourite button calls fav_api; a successful reply writes
 * is_favourite back into the shared list and redraws every row. Tapping the row opens
 * Video_series, Video_details or News_Details depending on news_type and news_is_video_series.
 * Entries that are not free need a login check first.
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

/**
 * cat_details_list is read by index, and fav_api changes its maps in place, so the list passed to
 * the constructor reflects favourite changes.
 */
public class Adpter_cat_details extends RecyclerView.Adapter {
    /**
     * Each map must hold the keys read here. is_favourite, news_type, news_is_paid, news_tags and,
     * on tap, news_is_video_series are called with equalsIgnoreCase, so a missing one throws
     * NullPointerException.
     */
    ArrayList<HashMap<String, String>> cat_details_list;
    /**
     * Serves as the context for Picasso, preferences, toasts, the login dialog, the Volley queue
     * and every screen this adapter starts.
     */
    Activity activity;

    public Adpter_cat_details(Activity activity, ArrayList<HashMap<String, String>> cat_details_list) {
        this.activity = activity;
        this.cat_details_list = cat_details_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView inserts the row itself; passing the parent
        // lets the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_catdetails_list_item, parent, false);
        final MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_new_title.setText(cat_details_list.get(position).get("news_title"));
        // For example, news_add_time 10:30, time_ago 5 mins ago and news_add_by Desk produce
        // "10:30 (5 mins ago) By Desk".
        mainHolder.tv_news_date.setText(cat_details_list.get(position).get("news_add_time") + " ("+ cat_details_list.get(position).get("time_ago")+") " + "By "+ cat_details_list.get(position).get("news_add_by") );
        // The category title gets a # prefix, so Sports shows as #Sports; with no cat_title key,
        // string concatenation shows #null.
        mainHolder.tv_hashtag.setText("#"+ cat_details_list.get(position).get("cat_title"));

        Picasso.with(activity).load(cat_details_list.get(position).get("news_image_url")).into(mainHolder.iv_news_img);

        // The icon is set in both branches on every bind so a recycled holder does not keep the
        // previous row's favourite state.
        if (cat_details_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);
        }

        // A news_type of "2" shows the video overlay with news_video_length; any other type
        // removes the overlay with GONE.
        if (cat_details_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(cat_details_list.get(position).get("news_video_length"));
        } else {
            mainHolder.rl_video_view.setVisibility(View.GONE);
        }

        // tv_paid is hidden whichever branch runs; news_is_paid matters again only when the row is
        // tapped.
        if (cat_details_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            mainHolder.tv_paid.setVisibility(View.GONE);
        } else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        // The captured position stays valid after a favourite change because notifyDataSetChanged
        // rebinds all rows and replaces these listeners.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user must be logged in (is_login "1") and online before any request is sent;
                // otherwise a toast or the login dialog appears and nothing changes.
                if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                      fav_api(cat_details_list.get(position).get("news_id"),position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login1(activity);
                }
            }
        });


        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The routing rule is the same in both halves. A news_type of "2" with
                // news_is_video_series other than "0" opens Video_series. A news_type of "2" with
                // news_is_video_series "0" opens Video_details. Any other news_type opens
                // News_Details. Only entries whose news_is_paid is exactly "0" skip the login
                // check.
                if(cat_details_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {
                    if(cat_details_list.get(position).get("news_type").equalsIgnoreCase("2"))
                    {
                        // Any value other than "0", such as "1", counts as part of a series. The
                        // series screen receives only news_video_parent_id, not news_id or
                        // position.
                        if(!cat_details_list.get(position).get("news_is_video_series").equalsIgnoreCase("0"))
                        {
                            Intent intent=new Intent(activity,Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id",cat_details_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);
                        }else
                        {
                            // Video_details and News_Details both receive news_id, the row
                            // position and flag 10 from this list, while Adapter_video_series
                            // sends flag 5.
                            Intent intent=new Intent(activity,Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id",cat_details_list.get(position).get("news_id"));
                            intent.putExtra("position",position);
                            intent.putExtra("flag",10);
                            activity.startActivity(intent);
                        }
                    }else
                    {
                        Intent intent=new Intent(activity,News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id",cat_details_list.get(position).get("news_id"));
                        intent.putExtra("position",position);
                        intent.putExtra("flag",10);
                        activity.startActivity(intent);
                    }

                }else
                {
                    // As an example, news_is_paid "1", is_login "1", news_type "2" and
                    // news_is_video_series "0" reach Video_details with flag 10. With is_login "",
                    // the same row opens the login dialog instead.
                    if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")) {
                        if(cat_details_list.get(position).get("news_type").equalsIgnoreCase("2"))
                        {   if(!cat_details_list.get(position).get("news_is_video_series").equalsIgnoreCase("0"))
                            {
                                Intent intent=new Intent(activity,Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id",cat_details_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);
                            }else
                            {
                                Intent intent=new Intent(activity,Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id",cat_details_list.get(position).get("news_id"));
                                intent.putExtra("position",position);
                                intent.putExtra("flag",10);
                                activity.startActivity(intent);
                            }
                         }else
                            {
                                Intent intent=new Intent(activity,News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id",cat_details_list.get(position).get("news_id"));
                                intent.putExtra("position",position);
                                intent.putExtra("flag",10);
                                activity.startActivity(intent);
                            }
                    } else {

                        MainActivity.dialog_signup_login1(activity);

                    }
                }
            }
        });

        // Empty news_tags hides the tag strip with INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if(!cat_details_list.get(position).get("news_tags").equalsIgnoreCase(""))
        {
            // All whitespace is stripped before splitting on commas, so " tech, ai " yields [tech,
            // ai]; split drops trailing empty pieces, so "tech," yields one tag.
            String[] arr = cat_details_list.get(position).get("news_tags").replaceAll("\\s","").split(",");
            List<String> taglist=Arrays.asList(arr);
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            // A new horizontal layout manager and a new Adapter_tag are created on each bind,
            // replacing those left on the recycled holder.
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
        return cat_details_list.size();
    }

    /**
     * Caches each child view of an inflated row so binding does not search the view tree each
     * time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final TextView tv_new_title, tv_news_date;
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
            tv_hashtag= (TextView) view.findViewById(R.id.tv_hashtag);
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);
        }
    }

    /**
     * Sends the stored security_key as api_key, plus user_id, language_flag as lang, and the
     * news_id as a JSON POST to favouriteNews. The reply arrives asynchronously and updates the
     * map at position.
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

                        try {
                            // A status of "1" copies data.is_favourite into the row's map and
                            // rebinds every row so the icon follows. Other statuses toast the
                            // server's message. A reply missing a field throws JSONException,
                            // which is printed, and the row is left unchanged.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject data = response.getJSONObject("data");
                                cat_details_list.get(position).put("is_favourite", data.getString("is_favourite"));
                                notifyDataSetChanged();
                            } else  {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are dropped silently: no log, no toast and no change to the row.
            @Override
            public void onErrorResponse(VolleyError error) {

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No custom headers are added; authentication travels in the JSON body as api_key.
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt may take up to 20000 ms. retry rethrows at once, so Volley does not try
        // again and reports the failure to onErrorResponse.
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
