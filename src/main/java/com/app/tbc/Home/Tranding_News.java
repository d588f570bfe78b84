/*
 * Shows a paged list of trending news in a fragment, fetched by POST from the server's getTrending
 * endpoint. init binds the views and requests page 0. A swipe refresh resets paging and reloads
 * page 0 after a delay, and reaching the bottom of the scroll view requests the next page.
 * tranding_api builds the request body from stored login data and, on success, turns each JSON
 * item into a string map in a static list that the adapter shows. The list and adapter are static
 * so that details_change can update a favourite flag from outside, which works only after a first
 * page has loaded.
 */
package com.app.tbc.Home;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Adapters.Adapter_trading_news;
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

public class Tranding_News extends Fragment {

    private View view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView rv_tranding_news_list;
    /**
     * Static, so every instance shares it. It is cleared only when a page 0 response succeeds, so
     * later pages append to what is already there.
     */
    private static ArrayList<HashMap<String, String>> tranding_list = new ArrayList<>();
    /**
     * Replaced on each successful page 0 response; later pages and details_change only call
     * notifyDataSetChanged on it.
     */
    private static Adapter_trading_news adapter_trading_news;
    private NestedScrollView ns_main;
    /**
     * ll_bottom_refresh is the footer spinner for page loads and also acts as a busy flag, because
     * the scroll listener starts no new load while it is visible. ll_progress covers the screen
     * during the first load.
     */
    private LinearLayout ll_bottom_refresh, ll_progress;
    /**
     * data_not_found becomes 1 once the server reports no further pages, and it blocks scroll
     * loading. page_id is the last page requested, starting at 0; a failed request steps it back
     * one, so the next scroll asks for that page again.
     */
    private int data_not_found = 0, page_id = 0;
    /**
     * Built with the constructing thread's looper; the delayed refresh and page loads below run
     * there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.activity_tranding__news, container, false);
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name through BaseApplication on every resume, not only the first.
        BaseApplication.getInstance().trackScreenView("Home-> TrandingNews Screen");
    }

    private void init() {

        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));

        rv_tranding_news_list = (RecyclerView) view.findViewById(R.id.rv_tranding_news_list);
        ns_main = (NestedScrollView) view.findViewById(R.id.ns_main);
        ll_bottom_refresh = (LinearLayout) view.findViewById(R.id.ll_bottom_refresh);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_tranding_news_list.setLayoutManager(mLayoutManager);
        // With nested scrolling off, the NestedScrollView does the scrolling, and its scroll
        // events drive the page loading below.
        rv_tranding_news_list.setNestedScrollingEnabled(false);

        // The list stays hidden behind ll_progress until page 0 arrives; with no connection
        // nothing is requested and only a toast is shown.
        if (InternetConnection.checkConnection(getActivity())) {
            ll_progress.setVisibility(View.VISIBLE);
            ns_main.setVisibility(View.GONE);
            // Paging restarts from the first page and scroll loading is unblocked.
            data_not_found = 0;
            page_id = 0;
            tranding_api(page_id);
        } else {
            ll_progress.setVisibility(View.VISIBLE);
            ns_main.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (InternetConnection.checkConnection(getActivity())) {
                    data_not_found = 0;
                    page_id = 0;
                    // The request goes out 1.5 s later; the page 0 response then clears the list,
                    // sets a new adapter and stops the refresh spinner.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached during the delay, and
                            // tranding_api calls getActivity and getResources, which need it
                            // attached.
                            if (!isAdded()) return;
                            tranding_api(page_id);
                        }
                    }, 1500);
                } else {
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // load the next page when scrolled to the bottom
        ns_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scrolled content; the null check covers a scroll view with
                // no children.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    // Bottom test: with content 3000 px tall in a 1000 px view, this passes once
                    // scrollY reaches 2000 and the move was downward, so scrolling up near the
                    // bottom starts nothing.
                    if (scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight() &&
                            scrollY > oldScrollY) {
                        // A load starts only if more pages exist, no page load is already running,
                        // and the list's last item is on screen.
                        if (data_not_found == 0 && ll_bottom_refresh.getVisibility() != View.VISIBLE && PreferenceUtil.isLastItemDisplaying(rv_tranding_news_list)) {
                            if (InternetConnection.checkConnection(getActivity())) {
                                // Showing the footer at once also blocks repeat triggers during
                                // the 1 s delay.
                                ll_bottom_refresh.setVisibility(View.VISIBLE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same detach check as the refresh path, since the
                                        // fragment may have left during the delay.
                                        if (!isAdded()) return;
                                        // page_id is incremented only when the delayed request
                                        // fires, so it equals the page last asked for.
                                        page_id = page_id + 1;
                                        tranding_api(page_id);
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    private void tranding_api(final int pageid) {

        // Both branches send first_key. Logged-in users (is_login "1") add their stored key, id,
        // categories and language; guests send empty strings, is_login "0" and lang "1".
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            jsonObject.put("first_key", PreferenceUtil.Apikey);

            if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jsonObject.put("is_login", "1");
                jsonObject.put("categories", PreferenceUtil.getData(getActivity()).getString("selectcat", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));
            } else {
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("categories", "");
                jsonObject.put("lang", "1");
            }

            jsonObject.put("page_id", String.valueOf(pageid));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getTrending",
                jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment is detached; then nothing is
                        // updated.
                        if (getActivity() == null) return;

                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {

                                JSONArray trending = response.getJSONObject("data").getJSONArray("trending");

                                // Only page 0 starts a fresh list; every other page appends.
                                if (pageid == 0) {
                                    tranding_list.clear();
                                }

                                int select_last = tranding_list.size();
                                // Scrolls to the index equal to the old size, which is where this
                                // page's first item lands; with 10 items held it goes to position
                                // 10.
                                rv_tranding_news_list.scrollToPosition(select_last);

                                for (int i = 0; i < trending.length(); i++) {

                                    JSONObject jsonObject2 = trending.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("news_id", jsonObject2.getString("news_id"));
                                    hashMap.put("cat_id", jsonObject2.getString("cat_id"));
                                    hashMap.put("news_title", jsonObject2.getString("news_title"));
                                    hashMap.put("news_description", jsonObject2.getString("news_description"));
                                    hashMap.put("news_type", jsonObject2.getString("news_type"));
                                    hashMap.put("news_tags", jsonObject2.getString("news_tags"));
                                    hashMap.put("news_is_breaking", jsonObject2.getString("news_is_breaking"));
                                    hashMap.put("news_image_url", jsonObject2.getString("news_image_url"));
                                    hashMap.put("news_video_url", jsonObject2.getString("news_video_url"));
                                    hashMap.put("news_is_video_series", jsonObject2.getString("news_is_video_series"));
                                    hashMap.put("news_video_parent_id", jsonObject2.getString("news_video_parent_id"));
                                    hashMap.put("news_video_length", jsonObject2.getString("news_video_length"));
                                    hashMap.put("news_is_paid", jsonObject2.getString("news_is_paid"));
                                    hashMap.put("news_status", jsonObject2.getString("news_status"));
                                    hashMap.put("news_add_by", jsonObject2.getString("news_add_by"));
                                    // Only news_add_time is reformatted. A missing key makes
                                    // getString throw, and the catch below ends the loop, so the
                                    // items added so far stay in the list but the adapter is not
                                    // refreshed.
                                    hashMap.put("news_add_time", convertUTCTime(jsonObject2.getString("news_add_time")));
                                    hashMap.put("news_last_update_time", jsonObject2.getString("news_last_update_time"));
                                    hashMap.put("news_views_count", jsonObject2.getString("news_views_count"));
                                    hashMap.put("news_top_stories", jsonObject2.getString("news_top_stories"));
                                    hashMap.put("cat_title", jsonObject2.getString("cat_title"));
                                    hashMap.put("is_favourite", jsonObject2.getString("is_favourite"));
                                    hashMap.put("time_ago", jsonObject2.getString("time_ago"));
                                    tranding_list.add(hashMap);

                                }

                                // Page 0 gets a new adapter and reveals the list. Later pages hide
                                // the footer, which reopens scroll loading, and refresh the
                                // existing adapter.
                                if (pageid == 0) {
                                    adapter_trading_news = new Adapter_trading_news(getActivity(), tranding_list);
                                    rv_tranding_news_list.setAdapter(adapter_trading_news);

                                    ll_progress.setVisibility(View.GONE);
                                    ns_main.setVisibility(View.VISIBLE);
                                } else {
                                    ll_bottom_refresh.setVisibility(View.GONE);
                                    adapter_trading_news.notifyDataSetChanged();
                                }

                                if (swipe_refresh_layout.isRefreshing()) {
                                    swipe_refresh_layout.setRefreshing(false);
                                }

                            } else if (response.getString("status").equalsIgnoreCase("3")) {
                                // Status "3" means no items. On a later page it stops scroll
                                // loading until a refresh resets data_not_found; on page 0 the
                                // server's message is shown instead.
                                if (pageid != 0) {
                                    data_not_found = 1;
                                    ll_bottom_refresh.setVisibility(View.GONE);
                                } else {
                                    Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // Status "400" is handed to PreferenceUtil.returnLogin.
                                PreferenceUtil.returnLogin(getActivity());
                            } else {
                                // Any other status only shows the server's message.
                                Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // Hiding both spinners and the refresh indicator lets the user retry by
                        // scrolling or swiping again.
                        page_id = pageid - 1;
                        ll_progress.setVisibility(View.GONE);
                        ll_bottom_refresh.setVisibility(View.GONE);
                        swipe_refresh_layout.setRefreshing(false);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // No extra headers are added to the request.
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };


        // Each attempt waits up to 20 s. retry rethrows the error, so Volley makes no second
        // attempt and the error listener runs.
        request.setRetryPolicy(new RetryPolicy() {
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
        // Queued on the app-wide request queue held by BaseApplication.
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    //..change data when favourite insert/delete..//
    public static void details_change(int pos, String value, int flag) {

        // Only flag 6 is handled; other flags do nothing. pos indexes the static list, so it must
        // be in range, and the adapter must already exist from a page 0 load.
        if (flag == 6) {

            tranding_list.get(pos).put("is_favourite", value);

            adapter_trading_news.notifyDataSetChanged();

        }

    }

    //..convert utc date
    public static String convertUTCTime(String newsdate) {
        String crrenttime = null;

        // Parses text in the form year-month-day hour:minute:second, using the device's default
        // time zone, and returns the full month name, day, a comma and the year in the default
        // locale. Text that does not parse yields "Not applicable".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(newsdate);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd,yyyy");
            crrenttime = sdf.format(date);
        } catch (ParseException e) {
            crrenttime = "Not applicable";
            e.printStackTrace();
        }
        return crrenttime;
    }
}
