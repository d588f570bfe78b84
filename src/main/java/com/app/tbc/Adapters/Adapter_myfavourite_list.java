/*
 * Binds a list of favourited news items, each a string map, to rows of a RecyclerView. Each row
 * shows a title, a date line, a category hashtag, an image, an optional video-length badge and a
 * horizontal strip of tags. Tapping a row opens a video series, video details or news details
 * screen, chosen by the item's paid, type and series flags. Items not marked unpaid need the
 * "is_login" preference to be "1", and otherwise the sign-up/login dialog is shown. Tapping the
 * heart posts the item to the "favouriteNews" endpoint, and on success hands the row position to
 * MyFavourite.details_change.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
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
import com.app.tbc.Home.MyFavourite;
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

public class Adapter_myfavourite_list extends RecyclerView.Adapter {

    Activity activity;
    /**
     * Every map must hold "news_type", "news_is_paid" and "news_tags". A missing key makes get
     * return null, and the equalsIgnoreCase calls in onBindViewHolder then throw a
     * NullPointerException.
     */
    ArrayList<HashMap<String, String>> myfav_list;

    /**
     * The list is kept by reference rather than copied, so the caller's later edits show up after
     * a notify call.
     */
    public Adapter_myfavourite_list(Activity activity, ArrayList<HashMap<String, String>> myfav_list) {
        this.activity = activity;
        this.myfav_list=myfav_list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows use the layout adptr_catdetails_list_item, and the holder below looks up its child
        // views by id.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_catdetails_list_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;
        mainHolder.tv_new_title.setText(myfav_list.get(position).get("news_title"));
        // Joins three fields into one line in the form "add_time (time_ago) By add_by". For
        // example, "10:30", "2 hours ago" and "Admin" give "10:30 (2 hours ago) By Admin".
        mainHolder.tv_news_date.setText(myfav_list.get(position).get("news_add_time")+" ("+myfav_list.get(position).get("time_ago")+") By "+myfav_list.get(position).get("news_add_by"));
        mainHolder.tv_hashtag.setText("#"+myfav_list.get(position).get("cat_title"));
        Picasso.with(activity)
                .load(myfav_list.get(position).get("news_image_url"))
                .into(mainHolder.iv_news_img);

        // The login preference is checked first, then connectivity. Only when both pass is the
        // favourite request sent, using this row's news_id and position.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")){
                    if (InternetConnection.checkConnection(activity)){
                        fav_api(myfav_list.get(position).get("news_id"),position);
                    }else
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }else
                    MainActivity.dialog_signup_login();
            }
        });
        // The heart is always set to the selected drawable, whatever the item's data says.
        mainHolder.btn_fav.setImageResource(R.drawable.like_selected);

        // A news_type of "2" shows the video overlay and fills in its length. Any other value
        // hides the overlay with GONE, so it takes no space.
        if (myfav_list.get(position).get("news_type").equalsIgnoreCase("2")){
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(myfav_list.get(position).get("news_video_length"));
        }else {
            mainHolder.rl_video_view.setVisibility(View.GONE);
        }

        if( myfav_list.get(position).get("news_is_paid").equalsIgnoreCase("1")){
            mainHolder.tv_paid.setVisibility(View.GONE);
        }else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a paid flag of exactly "0" (ignoring case) opens without a login check. Any
                // other value, including an empty string, goes to the login-gated branch below,
                // which repeats the same routing.
                if (myfav_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {
                    if (myfav_list.get(position).get("news_type").equalsIgnoreCase("2")){
                        // For video items, any series flag other than "0" opens Video_series by
                        // parent id. A flag of "0" opens Video_details with the news id, the row
                        // position and a flag of 9.
                        if (!myfav_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")){
                            // FLAG_ACTIVITY_NEW_TASK is set on every Intent started from this
                            // adapter.
                            Intent intent=new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id",myfav_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);
                        }else {
                            Intent intent=new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id",myfav_list.get(position).get("news_id"));
                            intent.putExtra("position",position);
                            intent.putExtra("flag",9);
                            activity.startActivity(intent);
                        }
                    }else {
                        // Items whose news_type is not "2" open News_Details with the same extras
                        // as the single-video case: news_id, position and flag 9.
                        Intent intent=new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id",myfav_list.get(position).get("news_id"));
                        intent.putExtra("position",position);
                        intent.putExtra("flag",9);
                        activity.startActivity(intent);
                    }
                }else {
                    if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")){
                        if (myfav_list.get(position).get("news_type").equalsIgnoreCase("2")){
                            if (!myfav_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")){
                                Intent intent=new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id",myfav_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);
                            }else {
                                Intent intent=new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id",myfav_list.get(position).get("news_id"));
                                intent.putExtra("position",position);
                                intent.putExtra("flag",9);
                                activity.startActivity(intent);
                            }
                        }else {
                            Intent intent=new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id",myfav_list.get(position).get("news_id"));
                            intent.putExtra("position",position);
                            intent.putExtra("flag",9);
                            activity.startActivity(intent);
                        }
                    }else
                        MainActivity.dialog_signup_login();
                }
            }
        });

        // An empty tag string hides the strip with INVISIBLE, so the row keeps its space.
        if (!myfav_list.get(position).get("news_tags").equalsIgnoreCase("")){
            // All whitespace is removed before splitting on commas. For example, "sports, cricket
            // ,news" becomes "sports,cricket,news" and then the list [sports, cricket, news].
            List<String> taglist = Arrays.asList(myfav_list.get(position).get("news_tags").replaceAll("\\s","").split(","));
            // A new layout manager and Adapter_tag are attached on each bind, so a recycled row
            // shows only its current item's tags.
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag=new Adapter_tag(activity,taglist);
            mainHolder.rv_tag.setAdapter(adapter_tag);
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
        }
        else{
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public int getItemCount() {
        return myfav_list.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById
     * calls.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img,btn_share,btn_fav;
        private final TextView tv_new_title,tv_news_date,tv_paid,vid_time,tv_hashtag;
        private final RecyclerView rv_tag;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            rl_video_view = itemView.findViewById(R.id.rl_video_view);
            ll_main = itemView.findViewById(R.id.ll_main);
            iv_news_img = itemView.findViewById(R.id.iv_news_img);
            btn_share = itemView.findViewById(R.id.btn_share);
            btn_fav = itemView.findViewById(R.id.btn_fav);
            tv_new_title = itemView.findViewById(R.id.tv_new_title);
            tv_news_date = itemView.findViewById(R.id.tv_news_date);
            tv_paid = itemView.findViewById(R.id.tv_paid);
            vid_time = itemView.findViewById(R.id.vid_time);
            tv_hashtag = itemView.findViewById(R.id.tv_hashtag);
            rv_tag = itemView.findViewById(R.id.rv_tag);
        }
    }



    /**
     * Builds a JSON body from the stored preferences, using "" when a preference is absent, plus
     * the given news_id. The body is POSTed to Base_Url + "favouriteNews". The position is only
     * passed through to the success callback.
     */
    private void fav_api(final String news_id, final int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key",PreferenceUtil.getData(activity).getString("security_key",""));
            jsonObject.put("user_id",PreferenceUtil.getData(activity).getString("user_id",""));
            jsonObject.put("news_id",news_id);
            jsonObject.put("lang",PreferenceUtil.getData(activity).getString("language_flag",""));
            Log.e("responce", jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                activity.getResources().getString(R.string.Base_Url)+"favouriteNews",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_fav", response.toString());
                        try {
                            // On status "1", a missing "data" object makes getJSONObject throw.
                            // That exception is caught below, so details_change is then skipped.
                            if (response.getString("status").equalsIgnoreCase("1")){
                                response.getJSONObject("data");
                                // Passes this adapter's row position, an empty string and 9 to the
                                // static MyFavourite.details_change.
                                MyFavourite.details_change(position,"",9);

                            }else{
                                // Any status other than "1" shows the server's "message" text as a
                                // toast.
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged, and the user gets no feedback.
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are sent; the map is returned empty.
                HashMap<String, String> headers = new HashMap();
                return headers;
            }
        };
        // Gives each attempt a 20000 ms timeout. Because retry() rethrows the error it receives,
        // Volley reports the first failure to the error listener without trying again.
        jsonObjReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError e) throws VolleyError {
                throw e;
            }
        });
        // A new RequestQueue is created for each call, and this request is added to it.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjReq);
    }
}
