/*
 * Shows a feed of news and video items in a RecyclerView, where each row is a map of string fields
 * such as "news_title", "news_type", "news_is_paid" and "is_favourite". Binding fills the text and
 * image views and shows a video-length badge for type "2". It also builds a horizontal tag strip
 * from the comma-separated "news_tags". Tapping a row opens a series, video or article screen, and
 * a paid row requires the stored login flag first. The favourite button calls fav_api, whose
 * response writes "is_favourite" back into the same row map and rebinds every row.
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

public class Adapter_fea_contct_list extends RecyclerView.Adapter {
    Activity activity;
    /**
     * The constructor replaces this empty list with the caller's list object. fav_api changes maps
     * inside that object, so the caller sees the new favourite state too.
     */
    ArrayList<HashMap<String, String>> features_list = new ArrayList<>();


    public Adapter_fea_contct_list(Activity activity, ArrayList<HashMap<String, String>> features_list) {
        this.activity = activity;
        this.features_list = features_list;

    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The last argument, false, means the view is not attached to parent here, because
        // RecyclerView attaches item views itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_fet_contact_list_item, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_new_title.setText(features_list.get(position).get("news_title"));
        // The pieces are joined into one line, for example "10:00 (2h ago) By Admin". A missing
        // key is printed as the text "null" by string concatenation.
        mainHolder.tv_news_date.setText(features_list.get(position).get("news_add_time") + " (" + features_list.get(position).get("time_ago") + ") By " + features_list.get(position).get("news_add_by"));

        Picasso.with(activity).
                load(features_list.get(position).get("news_image_url")).
                into(mainHolder.iv_news_img);

        mainHolder.tv_hashtag.setText("#" + features_list.get(position).get("cat_title"));


        // A new listener is set on every bind, so the captured position always belongs to the row
        // now shown in this holder. A favourite needs "is_login" to equal "1" (any case) and a
        // working connection. Otherwise the user gets a toast or the signup/login dialog.
        mainHolder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                        fav_api(features_list.get(position).get("news_id"), position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    MainActivity.dialog_signup_login1(activity);
                }

            }
        });
        // The icon is set in both branches on every bind, so a recycled holder never keeps the
        // previous row's icon. If "is_favourite" is absent, equalsIgnoreCase on null throws a
        // NullPointerException. The same holds for "news_type", "news_is_paid" and "news_tags"
        // below.
        if (features_list.get(position).get("is_favourite").equalsIgnoreCase("1")) {
            mainHolder.btn_fav.setImageResource(R.drawable.like_selected);
        } else {
            mainHolder.btn_fav.setImageResource(R.drawable.like);

        }

        // Only type "2" gets the video overlay with its length text. Every other type hides the
        // overlay with GONE.
        if (features_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            mainHolder.rl_video_view.setVisibility(View.VISIBLE);
            mainHolder.vid_time.setText(features_list.get(position).get("news_video_length"));
        } else {
            mainHolder.rl_video_view.setVisibility(View.GONE);

        }

        if (features_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            mainHolder.tv_paid.setVisibility(View.GONE);
        } else {
            mainHolder.tv_paid.setVisibility(View.GONE);
        }

        // Free rows ("news_is_paid" equal to "0") open at once, and all other values need the
        // login flag. Type "2" with a series flag other than "0" opens Video_series, type "2" with
        // series "0" opens Video_details, and any other type opens News_Details. For example, paid
        // "1", type "2", series "0" with a logged-in user opens Video_details with "news_id".
        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (features_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {
                    if (features_list.get(position).get("news_type").equalsIgnoreCase("2")) {

                        if (!features_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                            // The series screen receives "video_parent_id" instead of "news_id".
                            Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("video_parent_id", features_list.get(position).get("news_video_parent_id"));
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", features_list.get(position).get("news_id"));
                            activity.startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", features_list.get(position).get("news_id"));
                        activity.startActivity(intent);
                    }
                } else {
                    // Paid content requires a logged-in user
                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                        if (features_list.get(position).get("news_type").equalsIgnoreCase("2")) {

                            if (!features_list.get(position).get("news_is_video_series").equalsIgnoreCase("0")) {
                                Intent intent = new Intent(activity, Video_series.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("video_parent_id", features_list.get(position).get("news_video_parent_id"));
                                activity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("news_id", features_list.get(position).get("news_id"));
                                activity.startActivity(intent);
                            }

                        } else {
                            Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", features_list.get(position).get("news_id"));
                            activity.startActivity(intent);
                        }

                    } else {
                        MainActivity.dialog_signup_login1(activity);
                    }
                }
            }
        });
        // Whitespace is removed before splitting, so "tech, ai ,news" becomes
        // ["tech","ai","news"]. A new layout manager and Adapter_tag are built on each bind. An
        // empty string hides the strip with INVISIBLE, which keeps its space in the row layout.
        if (!features_list.get(position).get("news_tags").equalsIgnoreCase("")) {
            List<String> taglist = Arrays.asList(features_list.get(position).get("news_tags").replaceAll("\\s", "").split(","));
            mainHolder.rv_tag.setHasFixedSize(true);
            mainHolder.rv_tag.setVisibility(View.VISIBLE);
            mainHolder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter = new Adapter_tag(activity, taglist);
            mainHolder.rv_tag.setAdapter(adapter);

        } else {
            mainHolder.rv_tag.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so whoever changes that list must notify
        // the adapter.
        return features_list.size();
    }

    /**
     * Holds the view lookups made once per inflated row, so binding does not search the view tree
     * again.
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
        private final RecyclerView rv_tag;
        private final TextView tv_hashtag;

        public MyViewHolder(View v) {
            super(v);
            tv_paid = (TextView) v.findViewById(R.id.tv_paid);
            rl_video_view = (RelativeLayout) v.findViewById(R.id.rl_video_view);
            ll_main = (LinearLayout) v.findViewById(R.id.ll_main);
            iv_news_img = (ImageView) v.findViewById(R.id.iv_news_img);
            btn_fav = (ImageView) v.findViewById(R.id.btn_fav);
            tv_new_title = (TextView) v.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) v.findViewById(R.id.tv_news_date);
            vid_time = (TextView) v.findViewById(R.id.vid_time);
            rv_tag = (RecyclerView) v.findViewById(R.id.rv_tag);
            tv_hashtag = (TextView) v.findViewById(R.id.tv_hashtag);
        }
    }

    /**
     * Sends a request built from the stored "security_key", "user_id" and "language_flag" together
     * with news_id. The position is the row index captured when the button was tapped, and the
     * response is applied to that index.
     */
    private void fav_api(final String news_id, final int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // The URL is the Base_Url string resource with "favouriteNews" appended, and the request
        // is sent by POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                activity.getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only status "1" is applied. Any other status shows the server's
                            // "message" as a toast. A missing key throws JSONException, which is
                            // only printed.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject1 = response.getJSONObject("data");
                                features_list.get(position).put("is_favourite", jsonObject1.getString("is_favourite"));
                                // The whole list is rebound, so the favourite icon is redrawn from
                                // the updated "is_favourite".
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
                // No extra headers are added to the request.
                HashMap<String, String> headers = new HashMap<>();

                return headers;
            }

        };
        // Each attempt times out after 20000 ms. retry() rethrows the error, so Volley gives up
        // after the first failed attempt.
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

        // A new RequestQueue is created for each favourite tap.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjectRequest);
    }

}
