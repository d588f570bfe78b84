/*
 * Shows the signed-in user's favourite stories as a paged list inside a scroll view, with
 * pull-to-refresh. init looks up the views, sets the listeners and asks for page 0. myfav_api
 * posts each page request to getFavouriteList, and its listeners turn the response into rows,
 * visibility changes and page bookkeeping. Page 0 clears the shared list and installs a new
 * adapter, while later pages append to the list and notify that adapter. The list, the adapter and
 * the empty and main layouts are static so that details_change can drop a row from outside the
 * fragment, which works only after a page has created the adapter.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Adapters.Adapter_myfavourite_list;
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

/*My Favourite Fragment*/
public class MyFavourite extends Fragment
{
    private View view;
    private SwipeRefreshLayout swipe_refresh_layout;
    /**
     * Static so the static details_change can switch between the empty layout and the main layout;
     * they hold the views found by the latest onCreateView.
     */
    private static LinearLayout ll_no_fav,ll_main;
    private RecyclerView rv_myfav_list;
    /**
     * Created only when page 0 returns rows; later pages and details_change both use it, so both
     * need that first load to have happened.
     */
    private static Adapter_myfavourite_list adapter_myfavourite_list;
    /**
     * Rows for every page loaded so far, one map of string fields per story; page 0 empties it and
     * later pages append to it. Being static, it outlives the fragment instance.
     */
    private static ArrayList<HashMap<String, String>> myfav_list = new ArrayList<>();
    private LinearLayout ll_progress, ll_bottom_refresh;
    /**
     * page_id is the last page asked for, counting from 0; a failed request steps it back one.
     * data_not_found becomes 1 when a later page answers status 3, and while it is 1 scrolling
     * asks for no more pages.
     */
    private int data_not_found = 0, page_id = 0 ;
    private Button btn_browse_new;
    private NestedScrollView ns_main;
    /**
     * Built with the looper of the thread that creates the fragment, so the delayed refresh and
     * next-page calls run on that thread.
     */
    private Handler handler = new Handler();

/*---------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

/*---------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // view must be assigned before init runs, because init finds every child through it.
        view = inflater.inflate(R.layout.activity_my_favourite, container, false);
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends this screen label through BaseApplication.trackScreenView on every resume, not
        // only the first time the fragment is shown.
        BaseApplication.getInstance().trackScreenView("Home-> MyFavourites Screen");
    }


    /*---------------------------------------------------------------------------------*/

    private void init()
    {
        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Tints the refresh spinner with colorPrimary; getActivity() is non-null here because
        // onCreateView runs while the fragment is attached.
        swipe_refresh_layout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));
        ll_no_fav = (LinearLayout) view.findViewById(R.id.ll_no_fav);
        rv_myfav_list = (RecyclerView) view.findViewById(R.id.rv_myfav_list);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
        ll_bottom_refresh = (LinearLayout) view.findViewById(R.id.ll_bottom_refresh);
        ns_main = (NestedScrollView) view.findViewById(R.id.ns_main);
        btn_browse_new = (Button)view.findViewById(R.id.btn_browse_new);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_myfav_list.setLayoutManager(mLayoutManager);


        // First load: the progress layout stands in for the scroll view until page 0 answers, and
        // both counters go back to 0 so this load starts a fresh list.
        if (InternetConnection.checkConnection(getActivity()))
        {
            ll_progress.setVisibility(View.VISIBLE);
            ns_main.setVisibility(View.GONE);
            data_not_found = 0;
            page_id = 0;

            //-----------------API call--------------------//
            myfav_api(page_id);
        }
        else
        {
            // When offline at start, no request is made, so no rows appear until a refresh
            // succeeds.
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }



        //------------for refreshing-------------------//
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh restarts paging: clearing data_not_found lets scrolling load pages
                // again, and page 0 will clear and rebuild the list.
                data_not_found = 0;
                page_id = 0;
                if (InternetConnection.checkConnection(getActivity()))
                {
                    // The spinner stays on for 1500 ms before the call. isAdded drops the call if
                    // the fragment has left its activity in the meantime, where getActivity() and
                    // getResources() would fail.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            myfav_api(page_id);
                        }
                    }, 1500);
                }
                else
                {
                    // The spinner started by the swipe is stopped here, because no response will
                    // arrive to stop it.
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // load the next page when scrolled to the bottom
        ns_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // The scroll view's last child is its content; without one there is nothing to
                // measure.
                if (v.getChildAt(v.getChildCount() - 1) != null)
                {

                    // Fires at the bottom while moving down: for example, content 2000 px tall in
                    // an 800 px view fires from scrollY 1200, and scrolling up never fires.
                    if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) && scrollY > oldScrollY)
                    {

                        if(data_not_found == 0)
                        {
                            // A visible bottom loader marks a page request as pending. It stops a
                            // second request during the 1000 ms delay and the call itself, and it
                            // is hidden again when a later page returns rows or status 3, or fails.
                            if(ll_bottom_refresh.getVisibility() != View.VISIBLE)
                            {
                                // Also requires PreferenceUtil.isLastItemDisplaying to report the
                                // list's last row as shown.
                                if(PreferenceUtil.isLastItemDisplaying(rv_myfav_list))
                                {
                                    if (InternetConnection.checkConnection(getActivity()))
                                    {
                                        ll_bottom_refresh.setVisibility(View.VISIBLE);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isAdded()) return;
                                                // page_id is raised only when the delayed call runs,
                                                // so the stored page matches the request; for
                                                // example, after page 2 this asks for page 3.
                                                page_id = page_id + 1;
                                                myfav_api(page_id);
                                            }
                                        }, 1000);
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        }
                    }
                }
            }
        });

        btn_browse_new.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps HomeFragment's static ll_all_news view, so that field must be set whenever
                // this button can be pressed.
                HomeFragment.ll_all_news.performClick();
            }
        });
    }


    /*---------------------------------------------------------------------------------*/

    private void myfav_api(final int pageid)
    {

        // Body fields come from stored preferences, and a missing value is sent as an empty
        // string; page_id goes as text, for example "2".
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
            jsonObject.put("page_id", String.valueOf(pageid));
            jsonObject.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }


        // Posts to Base_Url plus getFavouriteList; one of the two listeners below runs later for
        // each request.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url)+"getFavouriteList", jsonObject, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                // The response can arrive after the fragment has left its activity; returning here
                // avoids touching views and getActivity() with no activity behind them.
                if (getActivity() == null) return;
                try
                {
                    // Status 1 carries data.myFavourite, 3 means no data, 400 hands off to
                    // PreferenceUtil.returnLogin, and any other status shows the server's message.
                    if (response.getString("status").equalsIgnoreCase("1"))
                    {
                        JSONObject data=response.getJSONObject("data");
                        JSONArray myFavourite=data.getJSONArray("myFavourite");


                        if(pageid==0)
                        {
                            // Page 0 replaces the rows, so the first load and each refresh do not
                            // stack duplicates on top of old rows.
                            myfav_list.clear();
                        }
                        // The scroll target is the row count before this page, which after the
                        // append is the first new row; for example, with 10 rows held, page 1
                        // targets position 10.
                        int select_last = myfav_list.size();
                        rv_myfav_list.scrollToPosition(select_last);

                        if(myFavourite.length()>0)
                        {
                            for (int i = 0; i < myFavourite.length(); i++)
                            {

                                JSONObject jsonObject2 = myFavourite.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();

                                map.put("news_id", jsonObject2.getString("news_id"));
                                map.put("cat_id", jsonObject2.getString("cat_id"));
                                map.put("news_title", jsonObject2.getString("news_title"));
                                map.put("news_description", jsonObject2.getString("news_description"));
                                map.put("news_type", jsonObject2.getString("news_type"));
                                map.put("news_tags", jsonObject2.getString("news_tags"));
                                map.put("news_is_breaking", jsonObject2.getString("news_is_breaking"));
                                map.put("news_image_url", jsonObject2.getString("news_image_url"));
                                map.put("news_video_url", jsonObject2.getString("news_video_url"));
                                map.put("news_is_video_series", jsonObject2.getString("news_is_video_series"));
                                map.put("news_video_parent_id", jsonObject2.getString("news_video_parent_id"));
                                map.put("news_video_length", jsonObject2.getString("news_video_length"));
                                map.put("news_is_paid", jsonObject2.getString("news_is_paid"));
                                map.put("news_status", jsonObject2.getString("news_status"));
                                map.put("news_add_by", jsonObject2.getString("news_add_by"));
                                // Only news_add_time is reformatted, through convertUTCTime; every
                                // other field is stored as the server sent it. A missing key makes
                                // getString throw, and the catch below then ends handling with the
                                // rows added so far kept and no view updated.
                                map.put("news_add_time", convertUTCTime(jsonObject2.getString("news_add_time")));
                                map.put("news_last_update_time", jsonObject2.getString("news_last_update_time"));
                                map.put("news_views_count", jsonObject2.getString("news_views_count"));
                                map.put("news_top_stories", jsonObject2.getString("news_top_stories"));
                                map.put("cat_title", jsonObject2.getString("cat_title"));
                                map.put("time_ago", jsonObject2.getString("time_ago"));

                                myfav_list.add(map);
                            }
                            ll_no_fav.setVisibility(View.GONE);
                            ll_main.setVisibility(View.VISIBLE);

                            if(pageid==0)
                            {
                                // Page 0 gets a fresh adapter over the same static list and swaps
                                // the progress layout for the scroll view; later pages only notify
                                // the existing adapter.
                                adapter_myfavourite_list = new Adapter_myfavourite_list(getActivity(), myfav_list);
                                rv_myfav_list.setAdapter(adapter_myfavourite_list);
                                ll_progress.setVisibility(View.GONE);
                                ns_main.setVisibility(View.VISIBLE);

                                if (swipe_refresh_layout.isRefreshing()) {
                                    swipe_refresh_layout.setRefreshing(false);
                                }
                            }
                            else
                            {
                                // Hiding the bottom loader lets the scroll listener ask for the
                                // next page again.
                                ll_bottom_refresh.setVisibility(View.GONE);
                                adapter_myfavourite_list.notifyDataSetChanged();

                                if (swipe_refresh_layout.isRefreshing()) {
                                    swipe_refresh_layout.setRefreshing(false);
                                }
                            }
                        }
                        else
                        {
                            // An empty array shows the empty layout instead of the list and stops
                            // the refresh spinner.
                            ll_no_fav.setVisibility(View.VISIBLE);
                            ll_main.setVisibility(View.GONE);

                            if (swipe_refresh_layout.isRefreshing()) {
                                swipe_refresh_layout.setRefreshing(false);
                            }
                        }
                    }
                    else if (response.getString("status").equalsIgnoreCase("3"))
                    {                        
                        // On page 0, status 3 means there are no favourites at all; on a later
                        // page it only marks the end, and the rows already shown are kept.
                        if(pageid == 0)
                        {
                            ll_no_fav.setVisibility(View.VISIBLE);
                            ll_main.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.GONE);
                            swipe_refresh_layout.setRefreshing(false);
                        }
                        else
                        {
                            data_not_found = 1;
                            ll_bottom_refresh.setVisibility(View.GONE);
                        }
                    }

                    else if (response.getString("status").equalsIgnoreCase("400"))
                    {
                        PreferenceUtil.returnLogin(getActivity());
                    }
                    else {
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (getActivity() == null) return;
                // Steps page_id back so the next scroll asks for the same page again: a failed
                // page 3 leaves 2, and the next load asks for 3. A failed page 0 leaves -1, so the
                // next scroll asks for page 0 and rebuilds the list.
                page_id = pageid - 1;
                ll_progress.setVisibility(View.GONE);
                ll_bottom_refresh.setVisibility(View.GONE);
                // Every loader and spinner is cleared whichever page failed, and any Volley error
                // gets the same no-internet toast.
                swipe_refresh_layout.setRefreshing(false);
                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        })
        {
            /**
             * No extra request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt waits up to 20000 ms. retry rethrows the error, so Volley makes no second
        // attempt and the error listener runs after the first failure or timeout.
        jsonObjReq.setRetryPolicy(new RetryPolicy()
        {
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

        BaseApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /*---------------------------------------------------------------------------------*/

    public static void details_change(int pos, String value, int flag)
    {
        // A story favourited again on its screen ("1") had its row removed already; pos now holds
        // another row.
        if(flag == 9 && !value.equalsIgnoreCase("1"))
        {
            // Removes row pos from the shared list. pos must be inside the list and a page must
            // have created the adapter, or these calls throw; any other flag does nothing.
            myfav_list.remove(pos);
            adapter_myfavourite_list.notifyDataSetChanged();
            // Removing the last row swaps to the empty layout, the same view an empty first page
            // shows.
            if(myfav_list.size() < 1)
            {
                ll_no_fav.setVisibility(View.VISIBLE);
                ll_main.setVisibility(View.GONE);
            }


        }
    }
    /*---------------------------------------------------------------------------------*/
    public static String convertUTCTime(String date)
    {
        // Parses the server time and formats it again with the default time zone and locale both
        // times, so only the layout changes: full month name, two-digit day, a comma, then the
        // year.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Returned when the text does not match the year-month-day hour:minute:second layout.
        String result = "Not applicable";
        try
        {
            Date d = sdf.parse(date);

            sdf = new SimpleDateFormat("MMMM dd,yyyy");
            result = sdf.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return result;

    }

/*---------------------------------------------------------------------------------*/
}
