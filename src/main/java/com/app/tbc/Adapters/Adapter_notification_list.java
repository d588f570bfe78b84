/*
 * Lists notifications, each a string map, and tints rows already marked viewed. Tapping a row,
 * when online, POSTs its noti_id to "userReadSingleNoti". On success the row is marked viewed
 * locally and the adapter rebinds. Then "noti_flag" is checked. A value of "1" opens
 * Category_Details. Values "3", "4" and "5" finish the host activity and set the static
 * MainActivity.flag_notification_screen. Any other value only marks the row read.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.app.tbc.Category.Category_Details;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_notification_list extends RecyclerView.Adapter {

    Activity activity;
    /**
     * Kept by reference. Rows need "noti_view" and "noti_flag", since get returns null for a
     * missing key and equalsIgnoreCase then throws.
     */
    ArrayList<HashMap<String, String>> notification_list;

    public Adapter_notification_list(Activity activity, ArrayList<HashMap<String, String>> notification_list) {
        this.activity = activity;
        this.notification_list=notification_list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_notifi_list_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;
        mainHolder.tv_noti_title.setText(notification_list.get(position).get("news_title"));
        mainHolder.tv_noti_desc.setText(notification_list.get(position).get("news_description"));
        mainHolder.tv_noti_date.setText(notification_list.get(position).get("time_ago"));
        // A viewed value of "1" gives the whitelike background. Any other value gives white.
        if (notification_list.get(position).get("noti_view").equalsIgnoreCase("1")){
            mainHolder.ll_notif_item_main.setBackgroundColor(activity.getResources().getColor(R.color.whitelike));
        }
        else{
            mainHolder.ll_notif_item_main.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }

        mainHolder.ll_notif_item_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection only a toast is shown, and the row is neither marked read nor
                // opened.
                if (InternetConnection.checkConnection(activity)){
                    is_read_notification_api(notification_list.get(position).get("noti_id"),position);
                }else
                    Toast.makeText(activity, activity.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fields are added only when "is_login" is "1". Otherwise an empty JSON object "{}" is still
     * POSTed to the same endpoint.
     */
    private void is_read_notification_api(String noti_id, final int pos) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (PreferenceUtil.getData(activity).getString("is_login","").equalsIgnoreCase("1")){
                jsonObject.put("api_key",PreferenceUtil.getData(activity).getString("security_key",""));
                jsonObject.put("user_id",PreferenceUtil.getData(activity).getString("user_id",""));
                jsonObject.put("noti_id",noti_id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                activity.getResources().getString(R.string.Base_Url)+"userReadSingleNoti",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("status").equalsIgnoreCase("1")){
                                // The local map is updated to "1" and the list rebound before any
                                // navigation, so the row changes to its viewed colour.
                                notification_list.get(pos).put("noti_view","1");
                                notifyDataSetChanged();
                                // A flag of "1" opens the category screen with the notification's
                                // cat_id and cat_name.
                                if (notification_list.get(pos).get("noti_flag").equalsIgnoreCase("1")){
                                    Intent intent=new Intent(activity, Category_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("cat_id",notification_list.get(pos).get("cat_id"));
                                    intent.putExtra("cat_name",notification_list.get(pos).get("cat_name"));
                                    activity.startActivity(intent);
                                }
                                else if (notification_list.get(pos).get("noti_flag").equalsIgnoreCase("3")){
                                    activity.finish();
                                    if (!notification_list.get(pos).get("vs_id").equalsIgnoreCase("0")){
                                        MainActivity.flag_notification_screen=3;
                                    }else if(!notification_list.get(pos).get("rs_id").equalsIgnoreCase("0")){
                                        MainActivity.flag_notification_screen=4;
                                    }
                                }
                                else if (notification_list.get(pos).get("noti_flag").equalsIgnoreCase("4")){
                                    activity.finish();
                                    MainActivity.flag_notification_screen=3;
                                }
                                else if (notification_list.get(pos).get("noti_flag").equalsIgnoreCase("5")){
                                    activity.finish();
                                    MainActivity.flag_notification_screen=1;
                                }
                            }else{
                                // Any status other than "1" shows the server's message, and the
                                // row stays unread.
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            // Request failures are ignored, so the row stays unread with no message.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                return headers;
            }
        };
        // Uses a 20000 ms timeout per attempt. retry() rethrows, so the first failure goes
        // straight to the error listener above.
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
        // Creates a fresh RequestQueue for each tap and adds this request to it.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjReq);
    }

    @Override
    public int getItemCount() {
        return notification_list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_notif_item_main;
        private final TextView tv_noti_title,tv_noti_desc,tv_noti_date;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            ll_notif_item_main = itemView.findViewById(R.id.ll_notif_item_main);
            tv_noti_title = itemView.findViewById(R.id.tv_noti_title);
            tv_noti_desc = itemView.findViewById(R.id.tv_noti_desc);
            tv_noti_date = itemView.findViewById(R.id.tv_noti_date);
        }
    }
}
