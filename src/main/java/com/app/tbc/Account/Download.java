/*
 * Shows the user's downloaded news items in a paged list and lets a row be swiped open to delete
 * it on the server. init shows the progress view and loads page 0 through getdownload_news_api;
 * the scroll listener later asks for page_id + 1 whenever the last row is visible, until a status
 * "3" reply sets data_not_found. Every page appends to the shared download_list, which the adapter
 * renders. A swipe delete calls download_news_api, which removes the row only after a status "1"
 * reply and then falls back to the empty view through check_item_exist. onResume and onPause
 * attach and detach the swipe listener.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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
import com.app.tbc.Adapters.Adapter_download_listing;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;
import com.app.tbc.SwipaToDelete_RecyclerView.OnActivityTouchListener;
import com.app.tbc.SwipaToDelete_RecyclerView.RecyclerTouchListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Download extends AppCompatActivity implements RecyclerTouchListener.RecyclerTouchListenerHelper {

    //    back
    private ImageView btn_back;
    private TextView tv_tool_title;

    //    progress
    private LinearLayout ll_progress;

    private LinearLayout ll_main,ll_no_download;
    private RecyclerView rv_download_list;
    private LinearLayout ll_bottom_refresh;

    //    recyclerview
    private LinearLayoutManager mLayoutManager;
    /**
     * One map per downloaded item, keyed by the JSON field names; the adapter reads it, and page 0
     * clears it before refilling.
     */
    private ArrayList<HashMap<String, String>> download_list = new ArrayList<>();
    /**
     * Becomes 1 once the server reports no more items for a later page, which permanently stops
     * the scroll listener from requesting further pages.
     */
    private int data_not_found = 0;

    //    adapters
    private Adapter_download_listing adapter_download_listing;

    //    paging
    private int page_id = 0;
    /**
     * Created on the main thread, so the delayed page load runs there too.
     */
    private Handler handler = new Handler();

    //    swipe to delete
    private RecyclerTouchListener onTouchListener;
    /**
     * Set by the swipe helper through setOnActivityTouchListener and fed every touch from
     * dispatchTouchEvent.
     */
    private OnActivityTouchListener touchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);
        init();
    }


    private void init() {

        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Download.this.finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.downloads));

//        layout
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_no_download = (LinearLayout) findViewById(R.id.ll_no_download);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ll_bottom_refresh = (LinearLayout) findViewById(R.id.ll_bottom_refresh);

//        set layout
        rv_download_list = (RecyclerView) findViewById(R.id.rv_download_list);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_download_list.setLayoutManager(mLayoutManager);

        // Both branches show the progress view, but only the connected branch sends a request, so
        // a start without a connection keeps showing progress with the toast.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_no_download.setVisibility(View.GONE);
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            getdownload_news_api(page_id);
        } else {
            ll_no_download.setVisibility(View.GONE);
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

        rv_download_list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A page is requested only when the last row is visible, more data may exist, and
                // the footer is hidden. The footer stays visible until a response or error hides
                // it, so repeated scroll events do not queue duplicate loads.
                if (PreferenceUtil.isLastItemDisplaying(rv_download_list)) {
                    if (data_not_found == 0) {
                        if (ll_bottom_refresh.getVisibility() != View.VISIBLE) {
                            if (InternetConnection.checkConnection(Download.this)) {
                                ll_bottom_refresh.setVisibility(View.VISIBLE);
                                // The footer is made visible before the one-second delay, so
                                // scroll events in the meantime see it and skip; page_id is then
                                // advanced, e.g. from 0 to 1 after the first page.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        page_id = page_id + 1;
                                        getdownload_news_api(page_id);
                                    }
                                }, 1000);//time in milisecond
                            } else {
                                Toast.makeText(Download.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

            }
        });


        // Row clicks and long clicks do nothing; only the swipe option with id delete, revealed by
        // sliding rowFG over rowBG, acts.
        onTouchListener = new RecyclerTouchListener(this, rv_download_list);
        onTouchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {

            }
        }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int position) {
            }
        }).setSwipeOptionViews(R.id.delete)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {


                        // The news_id is read from the list at the swiped position at that moment.
                        if (viewID == R.id.delete) {
                            if (InternetConnection.checkConnection(getApplicationContext())) {
                                // Passes the row position; the row itself is kept so the same
                                // row is removed once the server confirms, even if an earlier
                                // delete has moved it.
                                download_news_api(download_list.get(position).get("news_id"), position);
                            } else {
                                Toast.makeText(Download.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Forwarding each touch lets the swipe helper know where the user touched anywhere in the
        // activity, not just inside the list.
        if (touchListener != null) {
            touchListener.getTouchCoordinates(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnActivityTouchListener(OnActivityTouchListener listener) {
        // Called by RecyclerTouchListener through the helper interface; dispatchTouchEvent skips
        // forwarding while this stays null.
        this.touchListener = listener;
    }

    /**
     * Fetches one page of downloads from "getDownloadList" and updates the list or the empty,
     * progress and footer views; the parameter shadows the page_id field, so the callbacks see the
     * page this request asked for, not a later one.
     */
    private void getdownload_news_api(int page_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // The lang field sends the saved language_flag, so the server can return items for the
            // chosen language.
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("page_id", String.valueOf(page_id));
            jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getDownloadList",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Status "1" carries items under data.myDownloads, "3" means nothing (more) to
                    // return, "400" goes back to login and any other value shows the empty view.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonObjectdata = response.getJSONObject("data");
                        JSONArray array = jsonObjectdata.getJSONArray("myDownloads");

                        // Only the first page clears the list, so a reload from page 0 does not
                        // duplicate rows while later pages append.
                        if (page_id == 0) {
                            download_list.clear();
                        }


                        // Scrolls to the last row that existed before this page is appended, e.g.
                        // row 9 when 10 rows were shown, so the view stays where the user stopped.
                        int select_last = download_list.size();
                        rv_download_list.scrollToPosition(select_last - 1);

                        // An empty array shows the no-downloads view and hides the list on any
                        // page, not only the first.
                        if (array.length() > 0) {

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("dwn_id", jsonObject1.getString("dwn_id"));
                                map.put("news_id", jsonObject1.getString("news_id"));
                                map.put("cat_id", jsonObject1.getString("cat_id"));
                                map.put("news_title", jsonObject1.getString("news_title"));
                                map.put("news_description", jsonObject1.getString("news_description"));
                                map.put("news_type", jsonObject1.getString("news_type"));
                                map.put("news_tags", jsonObject1.getString("news_tags"));
                                map.put("news_is_breaking", jsonObject1.getString("news_is_breaking"));

                                map.put("news_image_url", jsonObject1.getString("news_image_url"));
                                map.put("news_video_url", jsonObject1.getString("news_video_url"));
                                map.put("news_is_video_series", jsonObject1.getString("news_is_video_series"));

                                map.put("news_video_parent_id", jsonObject1.getString("news_video_parent_id"));
                                map.put("news_video_length", jsonObject1.getString("news_video_length"));
                                map.put("news_is_paid", jsonObject1.getString("news_is_paid"));
                                map.put("news_status", jsonObject1.getString("news_status"));
                                map.put("news_add_by", jsonObject1.getString("news_add_by"));
                                // Only the add time is reformatted for display; every other field
                                // is stored exactly as the server sent it, and a missing field
                                // throws and ends parsing for the rest of the page.
                                map.put("news_add_time", convertUTCTime(jsonObject1.getString("news_add_time")));
                                map.put("news_last_update_time", jsonObject1.getString("news_last_update_time"));
                                map.put("news_views_count", jsonObject1.getString("news_views_count"));
                                map.put("news_top_stories", jsonObject1.getString("news_top_stories"));
                                map.put("cat_title", jsonObject1.getString("cat_title"));
                                map.put("time_ago", jsonObject1.getString("time_ago"));

                                download_list.add(map);

                            }

                            // Page 0 creates and attaches the adapter; later pages reuse it, so a
                            // later page can only follow a page 0 that returned items.
                            if (page_id == 0) {
                                adapter_download_listing = new Adapter_download_listing(Download.this, download_list);
                                rv_download_list.setAdapter(adapter_download_listing);
                                ll_no_download.setVisibility(View.GONE);
                                ll_main.setVisibility(View.VISIBLE);
                                ll_progress.setVisibility(View.GONE);
                            } else {
                                // Hiding the footer here is what lets the scroll listener request
                                // the next page.
                                ll_bottom_refresh.setVisibility(View.GONE);
                                adapter_download_listing.notifyDataSetChanged();
                            }

                        } else {
                            ll_no_download.setVisibility(View.VISIBLE);
                            ll_main.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.GONE);
                        }

                    } else if (response.getString("status").equalsIgnoreCase("3")) {

                        // On the first page "3" means the user has no downloads; on a later page
                        // it means the end of the list was reached.
                        if (page_id == 0) {
                            ll_no_download.setVisibility(View.VISIBLE);
                            ll_main.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.GONE);
                        } else {
                            data_not_found = 1;
                            ll_bottom_refresh.setVisibility(View.GONE);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // Hands over to PreferenceUtil.returnLogin.
                        PreferenceUtil.returnLogin(Download.this);
                    } else {
                        // The list view is not hidden here, so rows already loaded stay under the
                        // no-downloads view.
                        ll_no_download.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first page shows the no-downloads view; a failed later page hides the
                // footer, so scrolling can load again.
                if (page_id == 0) {
                    ll_no_download.setVisibility(View.VISIBLE);
                    ll_progress.setVisibility(View.GONE);
                } else {
                    ll_bottom_refresh.setVisibility(View.GONE);
                }
                Toast.makeText(Download.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Returns an empty map, so no headers beyond Volley's defaults are added.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt waits up to 20 seconds, and retry rethrows its error, so the first failure
        // reaches the error listener with no second attempt.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A new queue is created for every page request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the swipe listener is attached once per resume and
        // never added twice.
        rv_download_list.addOnItemTouchListener(onTouchListener);
        BaseApplication.getInstance().trackScreenView("Myaccount-> Download Screen");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here keeps swipes from acting while the screen is not in front.
        rv_download_list.removeOnItemTouchListener(onTouchListener);
    }

    public void check_item_exist() {
        // Used after a delete; when the last row is gone the screen switches to the no-downloads
        // view.
        if (download_list.size() <= 0) {
            ll_no_download.setVisibility(View.VISIBLE);
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Sends news_id to "downloadNews". Only status "1" removes the row that was at the given
     * position. Other statuses and network errors change nothing and show nothing.
     */
    private void download_news_api(String news_id, final int position) {
        // Capturing the map itself means removal finds the same row even after other deletes have
        // shifted positions; it must be read before the request, while the position is still
        // valid.
        final HashMap<String, String> row = download_list.get(position);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "downloadNews",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The JSON body carries the stored key, user id and the swiped news_id.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        // Reading data makes a reply without it throw, so the row is kept and no
                        // toast is shown.
                        response.getJSONObject("data");


                        // remove(Object) drops the first entry equal to the captured map,
                        // comparing keys and values.
                        download_list.remove(row);
                        adapter_download_listing.notifyDataSetChanged();
                        check_item_exist();

                        Toast.makeText(Download.this, getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, so the row stays and the swipe leaves no message.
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
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and returns only its date part, e.g. month 03 and day
     * 05 become "March 05," followed by the four-digit year.
     */
    public static String convertUTCTime(String time) {
        String cdate_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date newDate = sdf.parse(time);
            // Both formats use the device's default time zone and locale, so the clock time is not
            // shifted and the month name follows the device language.
            sdf = new SimpleDateFormat("MMMM dd,yyyy");
            cdate_time = sdf.format(newDate);
        } catch (ParseException e) {
            // Any text that does not match the input pattern is shown as "Not applicable" instead
            // of failing the row.
            cdate_time = "Not applicable";
            e.printStackTrace();
        }
        return cdate_time;
    }
}
