/*
 * Lists scheduled streams from maps with "vs_" fields: title, description, start and end times,
 * and a cover image. Each row also has an alert icon. Tapping the icon, when the stored login flag
 * is "1" and a connection exists, calls getlive_api_alert, which posts to "addStreamingAlert". A
 * status "1" reply writes the returned "is_alert" into that row's map and rebinds all rows, which
 * redraws the icon.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_ls_schedule_list extends RecyclerView.Adapter {
    Activity activity;
    /**
     * The caller's list is kept by reference, and alert replies change its maps in place.
     */
    ArrayList<HashMap<String, String>> pastarray_List;


    public Adapter_ls_schedule_list(Activity activity, ArrayList<HashMap<String, String>> pastarray_List) {
        this.activity = activity;
        this.pastarray_List = pastarray_List;

    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to parent here, because RecyclerView attaches it itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_ls_schedule_item, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;

        mainHolder.tv_news_title.setText(pastarray_List.get(position).get("vs_title"));
        mainHolder.tv_desc.setText(pastarray_List.get(position).get("vs_description"));
        mainHolder.tv_start_time.setText(pastarray_List.get(position).get("vs_start_time"));
        mainHolder.tv_end_time.setText(pastarray_List.get(position).get("vs_end_time"));
        Picasso.with(activity)
                .load(pastarray_List.get(position).get("vs_cover_url")).into(mainHolder.iv_news_img);



        // The listener is replaced on every bind, so it uses the position of the row now in this
        // holder. Users who are not logged in see the signup/login dialog, and users with no
        // connection see a toast.
        mainHolder.iv_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(activity)) {
                        getlive_api_alert(pastarray_List.get(position).get("vs_id"),position);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    MainActivity.dialog_signup_login1(activity);
                }
            }
        });

        // The icon is set in both branches so a recycled holder never shows another row's alert
        // state. A missing "is_alert" throws a NullPointerException.
        if (pastarray_List.get(position).get("is_alert").equalsIgnoreCase("1")){
            mainHolder.iv_alert.setImageResource(R.drawable.aelrt_selected);
        }
        else {
            mainHolder.iv_alert.setImageResource(R.drawable.aelrt);
        }
    }


    @Override
    public int getItemCount() {
        // The count follows the shared list's size.
        return pastarray_List.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_start_time;
        private final TextView tv_end_time;
        private final TextView tv_news_title;
        private final TextView tv_desc;
        private final ImageView iv_news_img;
        private final ImageView iv_alert;

        public MyViewHolder(View v) {
            super(v);
            tv_start_time = (TextView) v.findViewById(R.id.tv_start_time);
            tv_end_time = (TextView) v.findViewById(R.id.tv_end_time);
            tv_news_title = (TextView) v.findViewById(R.id.tv_news_title);
            tv_desc = (TextView) v.findViewById(R.id.tv_desc);
            iv_news_img = (ImageView) v.findViewById(R.id.iv_news_img);
            iv_alert = (ImageView) v.findViewById(R.id.iv_alert);
        }
    }

    /**
     * The login flag is checked again here. If it is not "1", the body stays an empty JSON object
     * and the request is still sent.
     */
    private void getlive_api_alert(final String vs_id, final int pos) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
                jsonObject.put("vs_id", vs_id);
                jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // The request is POSTed to the Base_Url resource with "addStreamingAlert" appended.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                activity.getString(R.string.Base_Url) + "addStreamingAlert", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only status "1" updates the row. Any other status shows the server's
                            // "message". A JSON parse error is only printed.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject1 = response.getJSONObject("data");
                                pastarray_List.get(pos).put("is_alert",jsonObject1.getString("is_alert"));
                                // Rebinding every row reapplies the alert icon from the updated
                                // "is_alert".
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
                HashMap<String, String> headers = new HashMap<>();

                return headers;
            }

        };
        // Each attempt times out after 20000 ms. retry() rethrows, so no second attempt is made.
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

        // A new RequestQueue is built for each alert tap.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjectRequest);
    }

}
