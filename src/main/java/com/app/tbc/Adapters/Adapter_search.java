/*
 * Binds search results, one string map per row, to a list item showing title, date, image,
 * category hashtag, a favourite toggle, video and paid badges, and a horizontal tag strip.
 * onBindViewHolder also attaches two click handlers: the favourite button checks login and
 * connectivity and calls fav_api, and the row opens Video_series, Video_details or News_Details
 * depending on the paid, login, type and series fields. fav_api posts to the favouriteNews
 * endpoint through the application's Volley queue. On success it writes the new is_favourite value
 * back into the same map and rebinds the rows, which is how the heart icon changes.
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
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Application.BaseApplication;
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

public class Adapter_search extends RecyclerView.Adapter{

    Activity activity;
    ArrayList<HashMap<String,String>> search_list;

    /**
     * The list is kept by reference and fav_api writes into its maps, so the caller's list
     * reflects favourite changes too.
     */
    public Adapter_search(Activity activity, ArrayList<HashMap<String, String>> search_list) {
        this.activity = activity;
        this.search_list = search_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_allnews_bootom_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every row map must hold is_favourite, news_type, news_is_paid and news_tags, because
        // equalsIgnoreCase is called on each lookup result; news_is_video_series is also read when
        // a video row is tapped.
        MyViewHolder mainHolder = (MyViewHolder) holder;
        // setting title
        mainHolder.tv_new_title.setText(search_list.get(position).get("news_title"));
        mainHolder.tv_news_date.setText(search_list.get(position).get("news_add_time"));
        Picasso.with(activity)
                .load(search_list.get(position).get("news_image_url"))
                .into(mainHolder.iv_news_img);

        // The category gets a leading hash, e.g. cat_title "Sports" is shown as "#Sports".
        mainHolder.tv_hashtag.setText("#"+search_list.get(position).get("cat_title"));

        // The listener captures the bind-time position; it is replaced on every rebind, so after
        // notifyDataSetChanged it uses the row's current index.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favouriting needs a login, read as the is_login preference equal to "1";
                // otherwise the sign-up/login dialog from MainActivity opens and no request is
                // made.
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1"))
                {
                    // Connectivity is checked before queuing the request; without it only a toast
                    // appears.
                    if (InternetConnection.checkConnection(activity))
                    {
                        fav_api(search_list.get(position).get("news_id"),position);
                    }
                    else
                    {
                        Toast.makeText(activity,activity.getString(R.string.nointernet),Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    MainActivity.dialog_signup_login1(activity);
                }
            }
        });
        // The icon is derived from the map on each bind, so the map is the only state: fav_api
        // changes the value and the following rebind swaps the drawable.
        if (search_list.get(position).get("is_favourite").equalsIgnoreCase("1"))
        {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        }else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);
        }

        // news_type "2" marks a video item, which shows the overlay with its length; any other
        // value hides it with GONE.
        if (search_list.get(position).get("news_type").equalsIgnoreCase("2"))
        {
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(search_list.get(position).get("news_video_length"));
        }else {
            mainHolder.rl_video_view.setVisibility(View.GONE);
        }
        if (search_list.get(position).get("news_is_paid").equalsIgnoreCase("1"))
        {
            mainHolder.tv_paid.setVisibility(View.VISIBLE);

        }else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }
        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with news_is_paid "0" open for anyone; any other value requires is_login
                // "1", and without it the login dialog opens instead. Both branches choose the
                // same screen by the same rules.
                if (search_list.get(position).get("news_is_paid").equalsIgnoreCase("0"))
                {
                    if (search_list.get(position).get("news_type").equalsIgnoreCase("2"))
                    {
                        // Any news_is_video_series other than "0" opens the series screen keyed by
                        // the parent video id; "0" opens the single video with its news id, the
                        // row position and flag 11.
                        if (!search_list.get(position).get("news_is_video_series").equalsIgnoreCase("0"))
                        {
                            Intent intent=new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id",search_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);
                        }else {
                            Intent intent=new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id",search_list.get(position).get("news_id"));
                            intent.putExtra("position",position);
                            intent.putExtra("flag",11);
                            activity.startActivity(intent);
                        }
                    }
                    else
                    {
                        // Non-video items go to the article screen with the same extras as the
                        // single-video case.
                        Intent intent=new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id",search_list.get(position).get("news_id"));
                        intent.putExtra("position",position);
                        intent.putExtra("flag",11);
                        activity.startActivity(intent);
                    }

                }
                else {
                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1"))
                    {
                        if (search_list.get(position).get("news_type").equalsIgnoreCase("2"))
                        {
                            if (!search_list.get(position).get("news_is_video_series").equalsIgnoreCase("0"))
                            {
                                Intent intent=new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id",search_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);
                            }else {
                                Intent intent=new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id",search_list.get(position).get("news_id"));
                                intent.putExtra("position",position);
                                intent.putExtra("flag",11);
                                activity.startActivity(intent);
                            }

                        }
                        else
                        {
                            Intent intent=new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id",search_list.get(position).get("news_id"));
                            intent.putExtra("position",position);
                            intent.putExtra("flag",11);
                            activity.startActivity(intent);
                        }
                    }
                    else {
                        MainActivity.dialog_signup_login1(activity);
                    }

                }
            }
        });

        // An empty news_tags hides the strip with INVISIBLE, which keeps its layout space.
        // Otherwise all whitespace is removed and the string is split on commas, e.g. "a, b ,c"
        // becomes [a, b, c], and a new horizontal layout manager and Adapter_tag are made on each
        // bind.
        if (!search_list.get(position).get("news_tags").equalsIgnoreCase(""))
        {
            List<String> taglist= Arrays.asList(search_list.get(position).get("news_tags").replaceAll("\\s","").split(","));
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
            Adapter_tag adapter_tag=new Adapter_tag(activity,taglist);
            mainHolder.rv_tag.setAdapter(adapter_tag);
        }else {
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return search_list.size();
    }


    /**
     * Posts the favourite request for one news id; position names the row whose map receives the
     * server's is_favourite value.
     */
    private void fav_api(final String newsid, final int position) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Body fields come from preferences: security_key as api_key, user_id, and
            // language_flag as lang; missing preferences are sent as empty strings.
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id",""));
            jsonObject.put("news_id", newsid);
            jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag",""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The endpoint is the Base_Url string resource followed by favouriteNews, sent as a JSON
        // POST.
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST,
                activity.getResources().getString(R.string.Base_Url)  + "favouriteNews", jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only status "1" counts as success: data.is_favourite is copied into the row
                    // map and notifyDataSetChanged rebinds the rows, flipping the icon. Any other
                    // status shows the server's message.
                    if (response.getString("status").equalsIgnoreCase("1"))
                    {
                        JSONObject jsonObject1=response.getJSONObject("data");
                        search_list.get(position).put("is_favourite",jsonObject1.getString("is_favourite"));
                        notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(activity,response.getString("message"),Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // Network and HTTP failures arrive here; the row keeps its old state and nothing is
            // shown.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // No extra headers are sent; the api_key travels in the JSON body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }
        };
        // Each attempt gets a 20000 ms timeout, and retry rethrows the error, so Volley gives up
        // after the first failure instead of resending.
        jr.setRetryPolicy(new RetryPolicy() {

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

        // Requests go through the queue held by BaseApplication; Volley delivers the listeners on
        // the main thread, which is why the adapter can be updated directly in onResponse.
        BaseApplication.getInstance().addToRequestQueue(jr);

    }



    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView tv_paid;
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final ImageView btn_fav;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final TextView vid_time;
        private final RecyclerView rv_tag;
        private final TextView tv_hashtag;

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
            rv_tag = (RecyclerView) view.findViewById(R.id.rv_tag);
            tv_hashtag = (TextView) view.findViewById(R.id.tv_hashtag);
        }


    }
}
