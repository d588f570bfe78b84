/*
 * Shows the signed-in user's alerts as an always-expanded list grouped by date, fetched page by
 * page from the myAlert endpoint. init binds the views and requests page 0. The scroll listener
 * requests later pages once the list is idle at its bottom. Each response appends rows to
 * alert_list and adds a header to listDataHeader whenever a row's date differs from the previous
 * one. sort_date_wise then rebuilds the header-to-rows map and creates the adapter on page 0 or
 * refreshes it on later pages. page_id, data_not_found and is_selecteddate carry paging state
 * between responses, so page 0 must be handled before any later page.
 */
package com.app.tbc.Account;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import com.app.tbc.Adapters.Adapter_expand_alert_listing;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alerts extends AppCompatActivity {
    private ImageView btn_back;
    private TextView tv_tool_title;
    /**
     * Static so the static check_item_exist can reach them; they hold whichever views the most
     * recent init assigned.
     */
    private static LinearLayout ll_progress, ll_nodata, ll_main;
    private LinearLayout ll_bottom_refresh;
    private ExpandableListView lv_expand_alert;

    /**
     * Every row received so far, across all pages, in arrival order; emptied when page 0 succeeds.
     */
    private ArrayList<HashMap<String, String>> alert_list = new ArrayList<>();
    /**
     * Formatted dates ("MMMM dd,yyyy"), one per run of same-date rows; these strings are also the
     * keys of listDataChild.
     */
    private static ArrayList<String> listDataHeader = new ArrayList<>();
    /**
     * Maps each header string to its rows; created on page 0 in sort_date_wise, and later pages
     * overwrite its entries.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
    private ArrayList<HashMap<String, String>> new_alert_list;
    private Adapter_expand_alert_listing listAdapter;
    /**
     * Date of the last header added, compared with each incoming row's date across page
     * boundaries, so a page that continues the previous date adds no new header.
     */
    private String is_selecteddate;
    /**
     * data_not_found becomes 1 once a later page returns status 3, which stops scroll loading;
     * page_id is the last page number requested.
     */
    private int data_not_found = 0, page_id = 0;
    private Handler handler = new Handler();
    /**
     * Holds alert_list's size as recorded when page 0 built the adapter.
     */
    private int count_when = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        init();
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_bottom_refresh = (LinearLayout) findViewById(R.id.ll_bottom_refresh);


        tv_tool_title.setText(getResources().getString(R.string.alerts));
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        lv_expand_alert = (ExpandableListView) findViewById(R.id.lv_expand_alert);
        // Both branches swap the list for the progress panel; offline, no request is made and the
        // progress panel stays up with a toast.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_progress.setVisibility(View.VISIBLE);
            lv_expand_alert.setVisibility(View.GONE);
            get_datewise_alert_api(page_id);
        } else {
            ll_progress.setVisibility(View.VISIBLE);
            lv_expand_alert.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

        // Groups stay expanded
        lv_expand_alert.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Expanding the group again from inside its own collapse callback cancels every
                // collapse, so tapping a header changes nothing.
                lv_expand_alert.expandGroup(groupPosition);
            }
        });
        // Load the next page when the list is scrolled to the bottom
        lv_expand_alert.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            @TargetApi(19)
            public void onScrollStateChanged(AbsListView view, int scrollState) {


                // canScrollList with a positive direction asks whether the list can still scroll
                // down. The idle-state test means this fires only after scrolling stops
                // at the end of the list. canScrollList needs API 19, which is why the method
                // carries @TargetApi(19).
                if (!view.canScrollList(2) && scrollState == SCROLL_STATE_IDLE) {

                    // 0 means the server has not yet answered a later page with status 3, so more
                    // pages may exist.
                    if (data_not_found == 0) {
                        // The visible bottom loader also works as an in-flight guard. It is shown
                        // before the next page is scheduled and hidden only when that page's
                        // response or error arrives, so repeated scroll events cannot queue
                        // duplicate requests.
                        if (ll_bottom_refresh.getVisibility() != View.VISIBLE) {
                            if (InternetConnection
                                    .checkConnection(getApplicationContext())) {

                                ll_bottom_refresh.setVisibility(View.VISIBLE);
                                // page_id is advanced only when this task runs, one second after
                                // the loader appears, and the new value becomes that request's
                                // page_no.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        page_id = page_id + 1;
                                        get_datewise_alert_api(page_id);
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.nointernet),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends this screen name to the app's tracker on every resume, not only on first open.
        BaseApplication.getInstance().trackScreenView("Myaccount-> Alerts Screen");
    }

    private void prepareListData() {
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and re-renders it as full month name, day, year and
     * hour:minute. Both formatters use the device's default time zone, so the clock time passes
     * through unshifted. Unparseable input yields "Not applicable".
     */
    public static String convertUTCTime(String time) {
        String timee = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt = sdf.parse(time);
            SimpleDateFormat postFormater = new SimpleDateFormat(
                    "MMMM dd,yyyy HH:mm");
            timee = postFormater.format(dt);
        } catch (ParseException e) {
            timee = "Not applicable";
            e.printStackTrace();
        }
        return timee;
    }


    /**
     * Shows the no-data panel when no date headers exist; it acts on the static views.
     */
    public static void check_item_exist() {
        if (listDataHeader.size() <= 0) {
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.GONE);
            ll_nodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * page_no is final so the callbacks know which page they answer. Credentials and language come
     * from stored preferences and are added only when is_login is "1"; otherwise the body is an
     * empty JSON object.
     */
    public void get_datewise_alert_api(final int page_no) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (PreferenceUtil.getData(getApplicationContext())
                    .getString("is_login", "").equalsIgnoreCase("1")) {

                jsonObject.put("api_key",
                        PreferenceUtil.getData(getApplicationContext())
                                .getString("security_key", ""));
                jsonObject.put("user_id",
                        PreferenceUtil.getData(getApplicationContext())
                                .getString("user_id", ""));
                // Sent as a string, not a number.
                jsonObject.put("page_id", String.valueOf(page_no));
                jsonObject.put("lang",
                        PreferenceUtil.getData(getApplicationContext())
                                .getString("language_flag", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest volleyRequest = new JsonObjectRequest(
                Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "myAlert",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override

            public void onResponse(JSONObject responce) {
                try {
                    // Status "1" carries rows, "3" means nothing (more) to load, and any other
                    // status shows the no-data panel.
                    if (responce.getString("status").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = responce.getJSONObject("data")
                                .getJSONArray("myAlert");
                        // Only a successful page 0 resets the lists, so a first load starts from
                        // empty while later pages append.
                        if (page_no == 0) {
                            alert_list.clear();
                            listDataHeader.clear();
                        }
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject2 = jsonArray
                                        .getJSONObject(i);
                                final HashMap<String, String> map = new HashMap<>();
                                map.put("usa_id", jsonObject2.getString("usa_id"));
                                map.put("user_id", jsonObject2.getString("user_id"));
                                map.put("usa_time", jsonObject2.getString("usa_time"));
                                map.put("vs_id", jsonObject2.getString("vs_id"));
                                map.put("vs_title", jsonObject2.getString("vs_title"));
                                map.put("vs_description", jsonObject2.getString("vs_description"));
                                map.put("vs_cover_url", jsonObject2.getString("vs_cover_url"));
                                map.put("vs_start_time", convertUTCTime(jsonObject2.getString("vs_start_time")));
                                map.put("vs_end_time", convertUTCTime(jsonObject2.getString("vs_end_time")));
                                map.put("vs_status", jsonObject2.getString("vs_status"));
                                map.put("vs_add_time", convertUTCTime(jsonObject2.getString("vs_add_time")));
                                // forDate is reformatted with convertUTCTime1 so it equals the
                                // header strings exactly; sort_date_wise groups rows by comparing
                                // this field to each header.
                                map.put("forDate", convertUTCTime1(jsonObject2.getString("forDate")));
                                map.put("time_ago", jsonObject2.getString("time_ago"));


                                alert_list.add(map);
                                // Add a header for each new date
                                if (page_no == 0) {
                                    if (i == 0) {
                                        listDataHeader.add(convertUTCTime1(jsonObject2.getString("forDate")));
                                        is_selecteddate = convertUTCTime1(jsonObject2
                                                .getString("forDate"));
                                    } else {
                                        if (!is_selecteddate
                                                .equalsIgnoreCase(convertUTCTime1(jsonObject2.getString("forDate")))) {
                                            listDataHeader.add(convertUTCTime1(jsonObject2.getString("forDate")));
                                            is_selecteddate = convertUTCTime1(jsonObject2.getString("forDate"));
                                        }
                                    }
                                } else {
                                    if (!is_selecteddate
                                            .equalsIgnoreCase(convertUTCTime1(jsonObject2.getString("forDate")))) {
                                        listDataHeader.add(convertUTCTime1(jsonObject2.getString("forDate")));
                                        is_selecteddate = convertUTCTime1(jsonObject2.getString("forDate"));
                                    }
                                }

                            }
                            // Page 0 builds the adapter and swaps the progress panel for the list.
                            // Later pages hide the bottom loader, which lets the next
                            // scroll-to-bottom trigger another load.
                            if (page_no == 0) {
                                sort_date_wise();
                                lv_expand_alert.setVisibility(View.VISIBLE);
                                ll_progress.setVisibility(View.GONE);
                            } else {
                                ll_bottom_refresh.setVisibility(View.GONE);
                                sort_date_wise();
                            }
                        } else {
                            lv_expand_alert.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                    } else if (responce.getString("status")
                            .equalsIgnoreCase("3")) {
                        // Status 3 on page 0 means there are no alerts at all. On a later page it
                        // marks the end, so further scrolling stops requesting.
                        if (page_no == 0) {
                            ll_main.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.GONE);
                            ll_nodata.setVisibility(View.VISIBLE);
                        } else {
                            data_not_found = 1;
                            ll_bottom_refresh.setVisibility(View.GONE);
                        }
                    } else {
                        ll_main.setVisibility(View.GONE);
                        ll_progress.setVisibility(View.GONE);
                        ll_nodata.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first page shows the no-data panel; a failed later page hides the
                // bottom loader, so scrolling can load again.
                if (page_no == 0) {
                    ll_main.setVisibility(View.GONE);
                    ll_progress.setVisibility(View.GONE);
                    ll_nodata.setVisibility(View.VISIBLE);
                } else {
                    ll_bottom_refresh.setVisibility(View.GONE);
                }
                // Any Volley failure, including timeouts and server errors, shows the no-internet
                // message.
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {

            // Returns an empty map, so no extra headers are added to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }

        };
        // Timeout is 20 seconds. retry rethrows the error, so Volley makes no further attempt and
        // the first failure reaches onErrorResponse.
        volleyRequest.setRetryPolicy(new RetryPolicy() {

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
        // Each call creates its own request queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(volleyRequest);

    }

    /**
     * Branches on the page_id field, not on the page just answered. For every header it scans all
     * of alert_list and collects the rows whose forDate matches case-insensitively, so cost grows
     * with headers times rows. Page 0 creates the map and adapter. Later pages put fresh lists
     * into the same map, then call notifyDataSetChanged on the adapter built on page 0.
     */
    private void sort_date_wise() {
        if (page_id == 0) {
            listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
            for (int i = 0; i < listDataHeader.size(); i++) {
                new_alert_list = new ArrayList<>();
                for (int j = 0; j < alert_list.size(); j++) {
                    if (listDataHeader
                            .get(i)
                            .toString()
                            .equalsIgnoreCase(
                                    String.valueOf(alert_list.get(j).get(
                                            "forDate")))) {
                        new_alert_list.add(alert_list.get(j));
                    }
                }
                // Header, Child data
                listDataChild
                        .put(listDataHeader.get(i), new_alert_list);
            }
            count_when = alert_list.size();
            listAdapter = new Adapter_expand_alert_listing(getApplicationContext(),
                    listDataHeader, listDataChild);
            lv_expand_alert.setAdapter(listAdapter);
            // Opens every group at once, since collapsing is blocked anyway.
            for (int i = 0; i < listDataHeader.size(); i++) {
                lv_expand_alert.expandGroup(i);
            }
        } else {
            // Pops up the current header count as a toast on each later page.
            Toast.makeText(this, "" + listDataHeader.size(), Toast.LENGTH_SHORT).show();
            for (int i = 0; i < listDataHeader.size(); i++) {

                new_alert_list = new ArrayList<>();
                for (int j = 0; j < alert_list.size(); j++) {

                    if (listDataHeader
                            .get(i)
                            .toString()
                            .equalsIgnoreCase(
                                    String.valueOf(alert_list.get(j).get(
                                            "forDate")))) {
                        new_alert_list.add(alert_list.get(j));
                    }
                }
                listDataChild.put(listDataHeader.get(i), new_alert_list);
            }
            listAdapter.notifyDataSetChanged();
            for (int j = 0; j < listDataHeader.size(); j++) {

                lv_expand_alert.expandGroup(j);
            }
            lv_expand_alert.expandGroup(0);
        }
    }

    /**
     * Date-only counterpart of convertUTCTime, giving "MMMM dd,yyyy". Every row whose forDate
     * fails to parse gets "Not applicable" and is grouped under a header with that text.
     */
    public static String convertUTCTime1(String time) {
        String timee = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt = sdf.parse(time);
            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd,yyyy");
            timee = postFormater.format(dt);
        } catch (ParseException e) {
            timee = "Not applicable";
            e.printStackTrace();
        }
        return timee;
    }
}
