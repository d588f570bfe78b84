/*
 * Lists the news items of one category in a paged, vertically scrolling list fetched from the
 * getSingleCategoryNews endpoint. The category name and id arrive as intent extras; init wires the
 * views and requests page 0, pull-to-refresh resets paging and requests page 0 again, and reaching
 * the bottom of the scroll view requests the next page. cat_details_api shares page_id and
 * data_not_found with those listeners: pages append to one static list, status "3" on a later page
 * marks the end, and an error rolls page_id back. The static list and adapter also let
 * details_change update a favourite flag from outside.
 */
package com.app.tbc.Category;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Adapters.Adpter_cat_details;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category_Details extends AppCompatActivity {


    /**
     * Static so the static details_change can reach it; page 0 clears it and each later page
     * appends, so after pages 0 to n load it holds them in that order.
     */
    private static ArrayList<HashMap<String, String>> cat_details_list = new ArrayList<HashMap<String, String>>();
    /**
     * Created on each page-0 success and only notified for later pages; it stays null until the
     * first page loads.
     */
    private static Adpter_cat_details adpter_cat_details;
    /**
     * Runs the delayed refresh and next-page requests through the main thread's queue.
     */
    private Handler handler = new Handler();
    private String catname, catid;
    private RecyclerView rv_cat_details_list;
    private LinearLayout ll_progress;
    private TextView tv_nodata;
    private LinearLayout ll_bottom_refresh;
    private ImageView btn_back;
    private TextView tv_tool_title;
    private NestedScrollView ns_main;
    /**
     * Set to 1 when a later page returns status "3"; while it is 1 the scroll listener requests
     * nothing more, and only a pull-to-refresh sets it back to 0.
     */
    private int data_not_found = 0;
    /**
     * Index of the last requested page, starting at 0; raised before each next-page request and
     * lowered when that request fails.
     */
    private int page_id = 0;
    private SwipeRefreshLayout swipe_refresh_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category__details);
        // Without extras, catname and catid stay null, so the title is set from null and catid is
        // null when the request body is built.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            catname = bundle.getString("cat_name");
            catid = bundle.getString("cat_id");
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Categories-> Categories Details Screen");
    }

    private void init() {
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        tv_nodata = (TextView) findViewById(R.id.tv_nodata);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_tool_title.setText(catname);
        rv_cat_details_list = (RecyclerView) findViewById(R.id.rv_cat_details_list);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ns_main = (NestedScrollView) findViewById(R.id.ns_main);
        ll_bottom_refresh = (LinearLayout) findViewById(R.id.ll_bottom_refresh);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_cat_details_list.setLayoutManager(mLayoutManager);

        // Page 0 is requested only when online; offline, the progress view stays visible with only
        // a toast, and the list stays empty until a refresh.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            rv_cat_details_list.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            cat_details_api(page_id);
        } else {
            rv_cat_details_list.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    // Both resets happen before the delayed call, so a refresh after the end was
                    // reached allows scroll paging again and the reply replaces the list instead
                    // of appending.
                    data_not_found = 0;
                    page_id = 0;
                    // The 1500 ms delay keeps the refresh spinner up before page 0 is requested;
                    // the spinner is stopped in the response or error listener.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cat_details_api(page_id);
                        }
                    }, 1500);
                } else {
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }

        });
        ns_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scrollable content; its measured height minus the viewport
                // height is the largest scrollY possible.
                View view = v.getChildAt(v.getChildCount() - 1);

                if (view != null) {
                    // bottom of the scroll content reached while scrolling down

                    if (scrollY >= view.getMeasuredHeight() - v.getMeasuredHeight() && scrollY > oldScrollY && data_not_found == 0) {
                        // A visible bottom loader means a next-page request is already pending, so
                        // nothing is queued twice.
                        if (ll_bottom_refresh.getVisibility() == View.VISIBLE) {

                        } else {
                            if (PreferenceUtil.isLastItemDisplaying(rv_cat_details_list)) {
                                if (InternetConnection.checkConnection(getApplicationContext())) {
                                    ll_bottom_refresh.setVisibility(View.VISIBLE);
                                    // page_id is raised inside the delayed task, 1000 ms after the
                                    // loader appears, and that new value is what cat_details_api
                                    // receives.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            page_id = page_id + 1;
                                            cat_details_api(page_id);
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
        });


    }

    /**
     * pageid is final so the listeners act on the page this call asked for, even if page_id has
     * changed since; page 0 replaces the list and other pages append.
     */
    private void cat_details_api(final int pageid) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObj.put("first_key", PreferenceUtil.Apikey);
                jsonObj.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObj.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObj.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObj.put("page_id", pageid);
                jsonObj.put("category_id", catid);
                jsonObj.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                // Guests send empty credentials, is_login "0" and language "1"; both branches send
                // page_id and category_id.
                jsonObj.put("first_key", PreferenceUtil.Apikey);
                jsonObj.put("api_key", "");
                jsonObj.put("user_id", "");
                jsonObj.put("is_login", "0");
                jsonObj.put("page_id", pageid);
                jsonObj.put("category_id", catid);
                jsonObj.put("lang", "1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getSingleCategoryNews", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_topstories", response.toString());
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONArray trending = response.getJSONObject("data").getJSONArray("newsList");
                        // A page-0 reply, from the first load or a refresh, drops earlier pages
                        // before the new items are added.
                        if (pageid == 0) {
                            cat_details_list.clear();
                        }
                        // select_last is the size before appending, so it is where the new page's
                        // first item lands; with 20 items loaded, page 1 starts at position 20.
                        int select_last = cat_details_list.size();
                        rv_cat_details_list.scrollToPosition(select_last);
                        for (int i = 0; i < trending.length(); i++) {
                            JSONObject jsonObject = trending.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("news_id", jsonObject.getString("news_id"));
                            map.put("cat_id", jsonObject.getString("cat_id"));
                            map.put("news_title", jsonObject.getString("news_title"));
                            map.put("news_description", jsonObject.getString("news_description"));
                            map.put("news_type", jsonObject.getString("news_type"));
                            map.put("news_tags", jsonObject.getString("news_tags"));
                            map.put("news_is_breaking", jsonObject.getString("news_is_breaking"));
                            map.put("news_image_url", jsonObject.getString("news_image_url"));
                            map.put("news_video_url", jsonObject.getString("news_video_url"));
                            map.put("news_is_video_series", jsonObject.getString("news_is_video_series"));
                            map.put("news_video_parent_id", jsonObject.getString("news_video_parent_id"));
                            map.put("news_video_length", jsonObject.getString("news_video_length"));
                            map.put("news_is_paid", jsonObject.getString("news_is_paid"));
                            map.put("news_status", jsonObject.getString("news_status"));
                            map.put("news_add_by", jsonObject.getString("news_add_by"));
                            // Only news_add_time is reformatted; a value that does not parse
                            // becomes "Not applicable" rather than failing the page.
                            map.put("news_add_time", convertUTCTime(jsonObject.getString("news_add_time")));
                            map.put("news_last_update_time", jsonObject.getString("news_last_update_time"));
                            map.put("news_views_count", jsonObject.getString("news_views_count"));
                            map.put("news_top_stories", jsonObject.getString("news_top_stories"));
                            map.put("cat_title", jsonObject.getString("cat_title"));
                            map.put("is_favourite", jsonObject.getString("is_favourite"));
                            map.put("is_download", jsonObject.getString("is_download"));
                            map.put("time_ago", jsonObject.getString("time_ago"));
                            cat_details_list.add(map);
                        }
                        // Page 0 attaches a new adapter and swaps the progress view for the list;
                        // later pages hide the bottom loader and notify the existing adapter,
                        // which shares the same list.
                        if (pageid == 0) {
                            adpter_cat_details = new Adpter_cat_details(Category_Details.this, cat_details_list);
                            rv_cat_details_list.setAdapter(adpter_cat_details);
                            ll_progress.setVisibility(View.GONE);
                            rv_cat_details_list.setVisibility(View.VISIBLE);
                            tv_nodata.setVisibility(View.GONE);
                        } else {
                            ll_bottom_refresh.setVisibility(View.GONE);
                            adpter_cat_details.notifyDataSetChanged();
                        }
                        // The spinner is stopped for every page that returns status "1", whether
                        // or not a refresh started it.
                        if (swipe_refresh_layout.isRefreshing()) {
                            swipe_refresh_layout.setRefreshing(false);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("3")) {
                        // Status "3" on a later page means no more items; on page 0 the category
                        // is empty and the no-data text replaces the list.
                        if (pageid != 0) {
                            data_not_found = 1;
                            ll_bottom_refresh.setVisibility(View.GONE);
                        } else {
                            if (swipe_refresh_layout.isRefreshing()) {
                                swipe_refresh_layout.setRefreshing(false);
                            }
                            ll_progress.setVisibility(View.GONE);
                            rv_cat_details_list.setVisibility(View.GONE);
                            tv_nodata.setVisibility(View.VISIBLE);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // A "400" status hands the user back to login through PreferenceUtil, and
                        // no views are changed here.
                        PreferenceUtil.returnLogin(Category_Details.this);
                    } else {
                        // Any other status hides every loader and the list and shows the no-data
                        // text, even when earlier pages were loaded.
                        ll_progress.setVisibility(View.GONE);
                        rv_cat_details_list.setVisibility(View.GONE);
                        tv_nodata.setVisibility(View.VISIBLE);
                        ll_bottom_refresh.setVisibility(View.GONE);
                        swipe_refresh_layout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                // The loaders stop and the list keeps what it has; a failed later page is asked for
                // again on the next scroll.
                ll_progress.setVisibility(View.GONE);
                ll_bottom_refresh.setVisibility(View.GONE);
                swipe_refresh_layout.setRefreshing(false);
                if (pageid != 0) {
                    // Page 3 failing sets page_id to 2, and the next bottom-of-scroll trigger adds
                    // one back to ask for page 3; a failed page 0 leaves page_id at 0.
                    page_id = pageid - 1;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // 20000 ms per attempt; retry rethrows, so a failed attempt is not repeated and reaches
        // the error listener.
        jsObjRequest.setRetryPolicy(new RetryPolicy() {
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
        BaseApplication.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Only flag 10 does anything: it writes value as the is_favourite string of the item at pos
     * and redraws the list. The list must be loaded with pos in range, and the adapter exists only
     * after a page-0 success.
     */
    public static void details_change(int pos, String value, int flag) {
        if (flag == 10) {
            cat_details_list.get(pos).put("is_favourite", value);
            adpter_cat_details.notifyDataSetChanged();
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and rewrites it as full month name, two-digit day, a
     * comma and four-digit year with no space after the comma. Both formats use the device's
     * default time zone and locale, so the clock time is not shifted; a string that does not match
     * returns "Not applicable".
     */
    public static String convertUTCTime(String time) {
        String outTime = "Not applicable";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = sdf.parse(time);
            SimpleDateFormat s = new SimpleDateFormat("MMMM dd,yyyy");
            outTime = s.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outTime;
    }
}
