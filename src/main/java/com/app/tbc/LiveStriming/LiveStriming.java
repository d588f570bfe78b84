/*
 * Shows a live-streaming screen with a featured live item, a horizontal strip of the next seven
 * days and a schedule list. onCreateView inflates the layout and reads the screen size, then init
 * binds the views, posts to getLiveVideoStreaming when a connection exists, and builds the date
 * strip. The response fills the featured card and the schedule list and switches between the
 * scroll content, the progress layout and the no-data layout. The static getlive_datewise_api
 * reloads the same list for one date through getDateWiseVideoStreaming behind a modal progress
 * dialog. It relies on the static activity and views that onCreateView and init set, so it must
 * run only after the view has been created.
 */
package com.app.tbc.LiveStriming;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.app.tbc.Adapters.Adapter_ls_schedule_list;
import com.app.tbc.Adapters.Adapter_next_seven_day;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance members drive the first load, while the static members let getlive_datewise_api and the
 * dialog helpers reach the same list, adapter and views without a fragment instance.
 */
public class LiveStriming extends Fragment {
    private View view1;
    private Context context;
    /**
     * Screen size in pixels, read once in onCreateView; width becomes the featured card's width in
     * init.
     */
    private float hight, width;
    private RecyclerView rv_calender, rv_past_pro_list;
    private ImageView iv_news_img, btn_play;
    private TextView tv_news_title, tv_news_date;
    private HashMap<String, String> first_hashmap;
    private RelativeLayout rl_main;
    private LinearLayout ll_live_news_main, ll_progress;
    private NestedScrollView ns_main;
    /**
     * Set in each onCreateView and used by every static method for preferences, resources, the
     * dialog and the request queue, so those methods need a created view first.
     */
    public  static Activity activity;
    private LinearLayout ll_nodata;
    private Tracker mTracker;
    public static TextView tv_result1;
    /**
     * Static so the static date-wise request can show, hide and refill the schedule list built for
     * the latest view.
     */
    private static RecyclerView rv_ls_schedule_list;
    private static TextView nodata_past_array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // With attachToRoot false the container attaches the view itself, so the inflated root is
        // returned unattached.
        view1 = inflater.inflate(R.layout.activity_live_strimmimg, container, false);
        activity = getActivity();
        // The application context, not the activity, later loads the cover image and shows the
        // error toast.
        context = getActivity().getApplicationContext();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // heightPixels and widthPixels give the usable display size, for example 1080 wide on a
        // 1080x1920 screen.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        hight = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        setCalender();
        init();
        return view1;
    }


    /**
     * Must run after inflation because every lookup uses view1, and it must set rv_calender before
     * getnext_7days at its end uses that view.
     */
    private void init() {
        iv_news_img = (ImageView) view1.findViewById(R.id.iv_news_img);
        nodata_past_array = (TextView) view1.findViewById(R.id.nodata_past_array);
        tv_news_title = (TextView) view1.findViewById(R.id.tv_new_title);
        tv_news_date = (TextView) view1.findViewById(R.id.tv_news_date);
        tv_result1 = (TextView) view1.findViewById(R.id.tv_result1);
        btn_play = (ImageView) view1.findViewById(R.id.btn_play);
        ns_main = (NestedScrollView) view1.findViewById(R.id.ns_main);
        ll_progress = (LinearLayout) view1.findViewById(R.id.ll_progress);
        ll_nodata = (LinearLayout) view1.findViewById(R.id.ll_nodata);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Play_live_streaming.class));
            }
        });
        ll_live_news_main = (LinearLayout) view1.findViewById(R.id.ll_live_news_main);
        // getLayoutParams returns the view's own params object, so setting height and width here
        // resizes the card at its next layout pass without calling setLayoutParams.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_live_news_main.getLayoutParams();
        params.height = MainActivity.height;
        params.width = (int) width;
        rv_calender = (RecyclerView) view1.findViewById(R.id.rv_calender);
        // Horizontal orientation lays the seven day cells out side by side; false keeps the first
        // day at the start.
        rv_calender.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        rv_ls_schedule_list = (RecyclerView) view1.findViewById(R.id.rv_ls_schedule_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_ls_schedule_list.setLayoutManager(mLayoutManager);
        // When online, the content stays hidden behind the progress layout until the response
        // picks what to show; when offline, no request is sent and the no-data layout appears at
        // once.
        if (InternetConnection.checkConnection(getActivity())) {
            ns_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            getlive_api();
        } else {
            ns_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.GONE);
            ll_nodata.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
        // Runs after the connectivity branch either way, so the date strip is built even when the
        // schedule cannot be loaded.
        getnext_7days();
    }


    /**
     * Builds one map per day, from today to six days ahead, each holding the same date in several
     * formats that Adapter_next_seven_day renders.
     */
    private void getnext_7days() {
        // Clearing first means a repeated call replaces the seven entries instead of appending
        // seven more.
        next_seven_day.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

        SimpleDateFormat sdf1 = new SimpleDateFormat("dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM");
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdf4 = new SimpleDateFormat("EEEE,dd MMM yyyy");
        SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd");

        // A new GregorianCalendar starts at the current moment, so adding i days gives today for i
        // = 0 and the day after tomorrow for i = 2.
        for (int i = 0; i < 7; i++) {
            Calendar calendar = new GregorianCalendar();
            // Adding to DATE rolls over month and year, so six days on from the 28th lands in the
            // next month.
            calendar.add(Calendar.DATE, i);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("day_full", sdf.format(calendar.getTime()));
            hashMap.put("day_char", getday_first_char(sdf.format(calendar.getTime())));
            // The patterns give a zero-padded day ("dd"), a short month name ("MMM"), a long
            // weekday with date ("EEEE,dd MMM yyyy") and "yyyy-MM-dd", the form kept under
            // full_date_for_api.
            hashMap.put("date", sdf1.format(calendar.getTime()));
            hashMap.put("month_char", sdf2.format(calendar.getTime()));
            hashMap.put("year_char", sdf3.format(calendar.getTime()));
            hashMap.put("full_date", sdf4.format(calendar.getTime()));
            hashMap.put("full_date_for_api", sdf5.format(calendar.getTime()));
            // Only today's entry starts with is_selected and current set to "1", so the strip
            // opens with the first cell chosen.
            if (i == 0) {
                hashMap.put("is_selected", "1");
                hashMap.put("current", "1");
            } else {
                hashMap.put("is_selected", "0");
                hashMap.put("current", "0");
            }
            next_seven_day.add(hashMap);
            String Day = sdf4.format(calendar.getTime());
            String Day1 = sdf5.format(calendar.getTime());
            Log.i("Dayyys",Day);
            Log.i("Dayyys",Day1);
        }
        // The adapter receives next_seven_day itself, which clear and add then fill anew on each
        // call.
        Adapter_next_seven_day adapter_next_seven_day = new Adapter_next_seven_day(getActivity(), next_seven_day);
        rv_calender.setAdapter(adapter_next_seven_day);
    }

    private void setCalender() {
    }


    private String getweek_day(int i) {
        return i == 0 ? "Sunday" : i == 1 ? "Monday" : i == 2 ? "Tuesday" : i == 3 ? "Wednesday" : i == 4 ? "Thursday" : i == 5 ? "Friday" : i == 6 ? "Saturday" : "Sunday";
    }

    /**
     * Maps a weekday name to one letter, ignoring case. Tuesday and Thursday both give "T",
     * Saturday and Sunday both give "S", and any name that matches none also gives "S".
     */
    private String getday_first_char(String day) {
        return day.equalsIgnoreCase("Sunday") ? "S" :
                day.equalsIgnoreCase("Monday") ? "M" :
                        day.equalsIgnoreCase("Tuesday") ? "T" :
                                day.equalsIgnoreCase("Wednesday") ? "W" :
                                        day.equalsIgnoreCase("Thursday") ? "T" :
                                                day.equalsIgnoreCase("Friday") ? "F" :
                                                        day.equalsIgnoreCase("Saturday") ? "S" : "S";
    }


    private String getMonth(int i) {
        return i == 1 ? "Jan" :
                       i == 2 ? "Feb"
                        : i == 3 ? "Mar" : i == 4 ? "Apr"
                        : i == 5 ? "May" : i == 6 ? "Jun"
                        : i == 7 ? "Jul" : i == 8 ? "Aug"
                        : i == 9 ? "Sep" : i == 10 ? "Oct"
                        : i == 11 ? "Nov" : i == 12 ? "Dec" : "Sunday";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on each resume, so returning to this screen from another activity counts as a
        // new view.
        BaseApplication.getInstance().trackScreenView("Home-> Television Screen");
    }

    /**
     * Posts the live request and fills the featured card and the schedule list. Logged-in users
     * send their stored key, id and language flag; guests send empty key and id with lang fixed to
     * "1".
     */
    private void getlive_api() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Login state is stored as a string and compared case-insensitively with "1"; a
            // missing value reads as "" and takes the guest branch.
            if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jsonObject.put("is_login", "1");
                jsonObject.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));
            } else {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("lang", "1");
            }
            Log.e("responce", jsonObject.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // The JSON body is posted to Base_Url plus the endpoint name, and the listeners below run
        // on the main thread, so they can touch views directly.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "getLiveVideoStreaming", jsonObject,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_live_stream", response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject object = response.getJSONObject("data");
                                JSONArray livestream_arraay = object.getJSONArray("liveStream");
                                JSONArray pastarray = object.getJSONArray("todayUpcomingList");
                                // vs_common_url is saved to preferences on every successful
                                // response, before either array is checked.
                                PreferenceUtil.putData(getActivity()).putString("vs_common_url", object.getString("vs_common_url")).apply();
                                // Only the first live item fills the card; with none the card is
                                // hidden, and the rest of the screen can still show.
                                if (livestream_arraay.length() > 0) {
                                    JSONObject ob = livestream_arraay.getJSONObject(0);
                                    first_hashmap = new HashMap<>();
                                    first_hashmap.put("vs_id", ob.getString("vs_id"));
                                    first_hashmap.put("vs_title", ob.getString("vs_title"));
                                    first_hashmap.put("vs_description", ob.getString("vs_description"));
                                    first_hashmap.put("vs_cover_url", ob.getString("vs_cover_url"));
                                    // Start and end times are stored already formatted by
                                    // convertUTCTime, for example "02:05 PM", not as raw
                                    // timestamps.
                                    first_hashmap.put("vs_start_time", convertUTCTime(ob.getString("vs_start_time")));
                                    first_hashmap.put("vs_end_time", convertUTCTime(ob.getString("vs_end_time")));
                                    first_hashmap.put("vs_status", ob.getString("vs_status"));
                                    first_hashmap.put("vs_add_time", ob.getString("vs_add_time"));
                                    first_hashmap.put("is_alert", ob.getString("is_alert"));
                                    tv_news_title.setText(ob.getString("vs_title"));
                                    tv_news_date.setText(ob.getString("vs_add_time"));
                                    Picasso.with(context).load(ob.getString("vs_cover_url")).into(iv_news_img);
                                } else {
                                    ll_live_news_main.setVisibility(View.GONE);
                                }
                                // The shared list is cleared only when new rows exist, and a new
                                // adapter is set over it, replacing any adapter from an earlier
                                // date-wise load.
                                if (pastarray.length() > 0) {
                                    pastarray_List.clear();
                                    for (int i = 0; i < pastarray.length(); i++) {
                                        JSONObject ob = pastarray.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        hashMap.put("vs_id", ob.getString("vs_id"));
                                        hashMap.put("vs_title", ob.getString("vs_title"));
                                        hashMap.put("vs_description", ob.getString("vs_description"));
                                        hashMap.put("vs_cover_url", ob.getString("vs_cover_url"));
                                        hashMap.put("vs_start_time", convertUTCTime(ob.getString("vs_start_time")));
                                        hashMap.put("vs_end_time", convertUTCTime(ob.getString("vs_end_time")));
                                        hashMap.put("vs_status", ob.getString("vs_status"));
                                        hashMap.put("vs_add_time", ob.getString("vs_add_time"));
                                        hashMap.put("is_alert", ob.getString("is_alert"));

                                        pastarray_List.add(hashMap);
                                    }
                                    download_listing = new Adapter_ls_schedule_list(getActivity(), pastarray_List);
                                    rv_ls_schedule_list.setAdapter(download_listing);
                                } else {
                                    rv_ls_schedule_list.setVisibility(View.GONE);
                                    nodata_past_array.setVisibility(View.VISIBLE);
                                }



                                // This block runs after the two above and can undo them. With no
                                // schedule rows but a live item, the list hidden earlier is set
                                // visible again while nodata_past_array stays visible. The no-data
                                // layout is shown only when both arrays are empty.
                                if (pastarray.length() < 1 && livestream_arraay.length() < 1) {
                                    ns_main.setVisibility(View.GONE);
                                    ll_progress.setVisibility(View.GONE);
                                    ll_nodata.setVisibility(View.VISIBLE);
                                } else {
                                    ns_main.setVisibility(View.VISIBLE);
                                    rv_ls_schedule_list.setVisibility(View.VISIBLE);
                                    ll_progress.setVisibility(View.GONE);
                                }

                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // This branch changes no visibility, so the progress layout set in
                                // init stays on screen.
                                PreferenceUtil.returnLogin(getActivity());
                            } else {
                                // Any status other than "1" or "400" gets the same no-data layout
                                // as a network failure, though without the toast.
                                ns_main.setVisibility(View.GONE);
                                ll_progress.setVisibility(View.GONE);
                                ll_nodata.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A missing key or a wrong type ends parsing here, leaving whatever
                            // state the views had when it failed, possibly the progress layout.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure shows the no-data layout, as a non-success status does.
                Log.d("VolleyError", "Error: " + error.getMessage());
                ns_main.setVisibility(View.GONE);
                ll_progress.setVisibility(View.GONE);
                ll_nodata.setVisibility(View.VISIBLE);
                Toast.makeText(context, context.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

        };
        // Each attempt waits 20000 ms before Volley treats it as timed out.
        jsonObjReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                // Because retry below always rethrows, this count never leads to a second attempt.
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing hands the timeout or error straight to the error listener, so each
                // request gets exactly one attempt.
                throw error;
            }
        });
        // A new queue is created for each call rather than shared across requests.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(jsonObjReq);
    }

    /**
     * Static and shared by both loaders, so a date-wise load replaces the rows from the first load
     * in the same list object.
     */
    private static ArrayList<HashMap<String, String>> pastarray_List = new ArrayList<>();
    /**
     * Null until a first response with rows builds an adapter; getlive_datewise_api checks this
     * before notifying.
     */
    private static Adapter_ls_schedule_list download_listing;
    /**
     * Per instance, unlike the schedule list, and rebuilt by getnext_7days.
     */
    private ArrayList<HashMap<String, String>> next_seven_day = new ArrayList<>();


    // Formats a "yyyy-MM-dd HH:mm:ss" timestamp as a 12-hour clock time.
    public static String convertUTCTime(String timestamp) {
        // Parsing and formatting both use the device default time zone, so the clock time is
        // reformatted but not shifted. For example, "... 14:05:00" gives "02:05 PM" in an English
        // locale. Text that does not start with the expected pattern gives "Not applicable".
        String time = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(timestamp);
            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");
            time = sdf1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            time = "Not applicable";
        }
        return time;
    }

    /**
     * Holds only the most recent dialog; a second show_dialog before hide_diloge replaces the
     * reference, and the earlier dialog can then no longer be dismissed through it.
     */
    private static Dialog dialog;


    /**
     * Reloads the schedule for one day, sending date_ch unchanged as given_date. It needs activity
     * and the static views from a created fragment, because it opens the dialog and clears the
     * list before sending anything.
     */
    public static void getlive_datewise_api(String date_ch) {
        show_dialog();
        // The old rows disappear as soon as the request starts, so the list stays empty while the
        // dialog blocks input.
        pastarray_List.clear();
        if (download_listing != null) {
            download_listing.notifyDataSetChanged();


        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Same body as the live request, plus given_date in both the logged-in and the guest
            // branch.
            if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
                jsonObject.put("is_login", "1");
                jsonObject.put("given_date", date_ch);
                jsonObject.put("lang", PreferenceUtil.getData(activity).getString("language_flag", ""));
            } else {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("given_date", date_ch);
                jsonObject.put("lang", "1");
            }
            Log.e("responce", jsonObject.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.Base_Url) + "getDateWiseVideoStreaming", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_datewise_api", response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject object = response.getJSONObject("data");
                                JSONArray dateWise_arraay = object.getJSONArray("dateWise");
                                // Both views are set visible before rows are added, so a earlier
                                // empty result does not keep the list hidden.
                                if (dateWise_arraay.length() > 0) {
                                    rv_ls_schedule_list.setVisibility(View.VISIBLE);
                                    nodata_past_array.setVisibility(View.GONE);
                                    for (int i = 0; i < dateWise_arraay.length(); i++) {

                                        JSONObject ob = dateWise_arraay.getJSONObject(i);

                                        HashMap<String, String> hashMap = new HashMap<>();

                                        hashMap.put("vs_id", ob.getString("vs_id"));
                                        hashMap.put("vs_title", ob.getString("vs_title"));
                                        hashMap.put("vs_description", ob.getString("vs_description"));
                                        hashMap.put("vs_cover_url", ob.getString("vs_cover_url"));
                                        hashMap.put("vs_start_time", convertUTCTime(ob.getString("vs_start_time")));
                                        hashMap.put("vs_end_time", convertUTCTime(ob.getString("vs_end_time")));
                                        hashMap.put("vs_status", ob.getString("vs_status"));
                                        hashMap.put("vs_add_time", ob.getString("vs_add_time"));
                                        hashMap.put("is_alert", ob.getString("is_alert"));

                                        pastarray_List.add(hashMap);
                                    }
                                    // A new adapter is set over the same shared list each time,
                                    // and the dialog is closed only after it is attached.
                                    download_listing = new Adapter_ls_schedule_list(activity, pastarray_List);
                                    rv_ls_schedule_list.setAdapter(download_listing);
                                    hide_diloge();
                                } else {
                                    hide_diloge();
                                    rv_ls_schedule_list.setVisibility(View.GONE);
                                    nodata_past_array.setVisibility(View.VISIBLE);
                                }
                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // This branch leaves the non-cancelable progress dialog showing.
                                PreferenceUtil.returnLogin(activity);
                            } else {
                                hide_diloge();
                                rv_ls_schedule_list.setVisibility(View.GONE);
                                nodata_past_array.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // On a parse failure, rows added before the bad item stay in the list,
                            // but no adapter is set for them here.
                            e.printStackTrace();
                            hide_diloge();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure or timeout only the dialog is closed; the list, emptied when
                // the request started, and the no-data view keep their previous visibility.
                hide_diloge();
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

        };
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
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.add(jsonObjReq);
    }


    /**
     * Creates a new dialog on each call; it cannot be dismissed with the back button, fills the
     * window and uses the transparent_dilog colour as its background.
     */
    public static void show_dialog() {
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        // getWindow is called after the Dialog is constructed, so the window exists when its
        // background and size are set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent_dilog)));
        dialog.setContentView(R.layout.dialoge_progress);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Requires show_dialog to have run at least once, since dialog is null until then; it
     * dismisses only the most recent dialog.
     */
    public static void hide_diloge() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
