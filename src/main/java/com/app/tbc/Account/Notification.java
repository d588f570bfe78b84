/*
 * Shows the signed-in user's notifications as a paged list and lets them clear all of them. init
 * wires the views, requests the first page, and installs a scroll listener that asks for the next
 * page once the bottom is reached. notification_api posts each page request. For page 0 it binds a
 * new adapter; for later pages it appends to the shared notification_list and refreshes the
 * adapter. page_id, data_not_found and the visibility of ll_bottom_refresh together decide when
 * paging may happen. clear_all_not_api asks the server to delete everything, then switches the
 * screen to its empty state.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_notification_list;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends AppCompatActivity {

    private ImageView btn_back;
    private TextView tv_tool_title, tv_small_option;
    private LinearLayout ll_progress, ll_no_notification, ll_bottom_refresh;
    private NestedScrollView ns_main;

    //Notification Adapter
    private RecyclerView rv_notification_list;
    /**
     * Backing list shared with the adapter. Page 0 clears it and every later page appends to it,
     * so the adapter built on page 0 keeps seeing new rows after notifyDataSetChanged. Each row is
     * a map of the string fields copied from one server notification.
     */
    private ArrayList<HashMap<String, String>> notification_list = new ArrayList<>();
    private Adapter_notification_list adapter_notification_list;

    /**
     * Set to 1 when a later page answers status "3". From then on the scroll listener stops
     * requesting pages for the life of this activity.
     */
    private int data_not_found = 0;
    /**
     * Zero-based page counter, advanced just before each follow-up request. A value of 0 means the
     * first load, which replaces the list rather than appending to it.
     */
    private int page_id = 0;
    /**
     * Created while the activity is constructed, so the delayed page loads run on the main thread,
     * where views may be touched.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Notification List Screen");
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        tv_small_option = (TextView) findViewById(R.id.tv_small_option);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.notifications));
        tv_small_option.setText(getResources().getString(R.string.clear));

        ll_no_notification = (LinearLayout) findViewById(R.id.ll_no_notification);
        ns_main = (NestedScrollView) findViewById(R.id.ns_main);
        ll_bottom_refresh = (LinearLayout) findViewById(R.id.ll_bottom_refresh);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);

        rv_notification_list = (RecyclerView) findViewById(R.id.rv_notification_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_notification_list.setLayoutManager(mLayoutManager);

        // Both branches hide the list behind the progress view. When offline, no request is made,
        // so the progress view stays up.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_progress.setVisibility(View.VISIBLE);
            ns_main.setVisibility(View.GONE);
            notification_api(page_id);
        } else {
            ll_progress.setVisibility(View.VISIBLE);
            ns_main.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

        tv_small_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (InternetConnection.checkConnection(getApplicationContext())) {
                    // Clearing goes to the server only when something has been loaded; an empty
                    // list just shows the no-notification toast.
                    if (notification_list.size() > 0) {
                        clear_all_not_api();
                    } else {
                        Toast.makeText(Notification.this, getString(R.string.no_notification), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Notification.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ns_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The scroll view's last child holds the whole content. The bottom is reached when
                // scrollY is at least that child's height minus the viewport height: 3000 px of
                // content in a 1200 px view triggers at scrollY 1800. It also requires that the
                // user is scrolling down, not up.
                if (v.getChildAt(v.getChildCount()-1) != null){
                    if ((scrollY >= (v.getChildAt(v.getChildCount()-1).getMeasuredHeight() - v.getMeasuredHeight())) &&
                            scrollY > oldScrollY){
                        if (data_not_found == 0){
                            // The bottom loader doubles as the "load in progress" flag. Only a
                            // paged response with status "1" or "3", or a failed request, hides it
                            // again, so scroll events that arrive while it is visible cannot queue
                            // another page.
                            if (ll_bottom_refresh.getVisibility() != View.VISIBLE){
                                // A further check on the RecyclerView through
                                // PreferenceUtil.isLastItemDisplaying must also pass before a page
                                // is requested.
                                if (PreferenceUtil.isLastItemDisplaying(rv_notification_list)) {
                                    if (InternetConnection.checkConnection(getApplicationContext())) {
                                        ll_bottom_refresh.setVisibility(View.VISIBLE);
                                        // The loader is shown at once, but page_id is advanced
                                        // only inside the runnable, after the one-second delay. So
                                        // the counter changes on the main thread just before the
                                        // request that uses it.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                page_id = page_id + 1;
                                                notification_api(page_id);
                                            }
                                        }, 1000);
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    //Notification API////////////////////
    private void notification_api(final int pageid) {

        String url = getResources().getString(R.string.Base_Url) + "getNotificationsList";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Credentials and language go into the body only for a logged-in user (is_login "1");
            // otherwise the body carries page_id alone.
            if (PreferenceUtil.getData(this).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("api_key",  PreferenceUtil.getData(this).getString("security_key", ""));
                jsonObject.put("user_id",  PreferenceUtil.getData(this).getString("user_id", ""));
                jsonObject.put("page_id", pageid);
                jsonObject.put("lang",  PreferenceUtil.getData(getApplicationContext()).getString("language_flag",""));
            }
            // Runs for every user and replaces any integer page_id put above with its string form,
            // so page_id always goes out as a string.
            jsonObject.put("page_id", String.valueOf(pageid));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status "1" carries a page of rows and "3" means no more rows. "400" sends
                    // the user back through PreferenceUtil.returnLogin, and any other status shows
                    // the server's message.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONArray trending = response.getJSONArray("notifications");
                        if (pageid == 0) {
                            notification_list.clear();
                        }

                        // Row count before this page is appended, which is also the index its
                        // first row will take; with 20 rows already shown this is 20.
                        int select_last = notification_list.size();
                        rv_notification_list.scrollToPosition(select_last);

                        for (int i = 0; i < trending.length(); i++) {
                            JSONObject jsonObject1 = trending.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();


                            // getString throws JSONException when a key is absent. The catch below
                            // then ends handling: rows parsed so far stay in the list, but the
                            // views are not updated for this response.
                            hashMap.put("noti_id", jsonObject1.getString("noti_id"));
                            hashMap.put("user_id", jsonObject1.getString("user_id"));
                            hashMap.put("noti_flag", jsonObject1.getString("noti_flag"));
                            hashMap.put("noti_text", jsonObject1.getString("noti_text"));
                            hashMap.put("cat_id", jsonObject1.getString("cat_id"));
                            hashMap.put("noti_news_id", jsonObject1.getString("noti_news_id"));
                            hashMap.put("sender_a_id", jsonObject1.getString("sender_a_id"));
                            hashMap.put("sender", jsonObject1.getString("sender"));
                            hashMap.put("noti_time", jsonObject1.getString("noti_time"));
                            hashMap.put("noti_expiry_date", jsonObject1.getString("noti_expiry_date"));
                            hashMap.put("vs_id", jsonObject1.getString("vs_id"));
                            hashMap.put("rs_id", jsonObject1.getString("rs_id"));
                            hashMap.put("noti_view", jsonObject1.getString("noti_view"));
                            hashMap.put("news_id", jsonObject1.getString("news_id"));
                            hashMap.put("news_type", jsonObject1.getString("news_type"));
                            hashMap.put("cat_name", jsonObject1.getString("cat_name"));
                            hashMap.put("news_title", jsonObject1.getString("news_title"));
                            hashMap.put("news_description", jsonObject1.getString("news_description"));
                            hashMap.put("time_ago", jsonObject1.getString("time_ago"));

                            notification_list.add(hashMap);
                        }

                        // Page 0 binds a fresh adapter and makes ns_main visible for the first
                        // time. The scroll listener can therefore only ask for later pages after
                        // this branch has run, and those pages rely on the adapter created here.
                        if (pageid == 0) {
                            adapter_notification_list = new Adapter_notification_list(Notification.this, notification_list);
                            rv_notification_list.setAdapter(adapter_notification_list);

                            ll_progress.setVisibility(View.GONE);
                            ns_main.setVisibility(View.VISIBLE);

                            // The clear option is made visible only when page 0 brought at least
                            // one row.
                            if (notification_list.size()>0){
                                tv_small_option.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hiding the bottom loader here lets the scroll listener request the
                            // next page.
                            ll_bottom_refresh.setVisibility(View.GONE);
                            adapter_notification_list.notifyDataSetChanged();
                        }

                    } else if (response.getString("status").equalsIgnoreCase("3")) {
                        if (pageid == 0) {
                            ll_no_notification.setVisibility(View.VISIBLE);
                            ll_progress.setVisibility(View.GONE);
                            ns_main.setVisibility(View.GONE);
                        } else {
                            // Stops further paging; the rows already shown stay on screen.
                            data_not_found = 1;
                            ll_bottom_refresh.setVisibility(View.GONE);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(Notification.this);
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed page 0 shows the empty message; a failed later page hides the bottom
                // loader, so scrolling can load again.
                if (pageid == 0) {
                    ll_no_notification.setVisibility(View.VISIBLE);
                    ll_progress.setVisibility(View.GONE);
                    ns_main.setVisibility(View.GONE);
                } else {
                    ll_bottom_refresh.setVisibility(View.GONE);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            // An empty header map, so no extra headers are added to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt may take 20000 ms. retry rethrows the error at once, so a timeout or
        // failure goes straight to the error listener without another attempt.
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
        // A new request queue is built for every call rather than shared between requests.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(jsonObjectRequest);
    }

    //Clear Notifications API////////////////////
    private void clear_all_not_api() {

        String url = getResources().getString(R.string.Base_Url) + "clearNotifications";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Unlike the list request, this one also carries first_key, and only for a logged-in
            // user; otherwise the posted body is empty.
            if (PreferenceUtil.getData(this).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key",  PreferenceUtil.Apikey);
                jsonObject.put("api_key",  PreferenceUtil.getData(this).getString("security_key", ""));
                jsonObject.put("user_id",  PreferenceUtil.getData(this).getString("user_id", ""));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {


                        // Success switches the screen to its empty state but leaves
                        // notification_list in memory as it was, so its size does not change.
                        ll_no_notification.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                        ns_main.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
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
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(jsonObjectRequest);
    }
}
