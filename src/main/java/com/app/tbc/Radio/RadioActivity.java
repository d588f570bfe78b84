/*
 * Shows a carousel of radio stations fetched from a server, plays the selected one through
 * RadioManager and lists upcoming programmes for it in a slide-up panel. onCreateView inflates the
 * layout and wires the views in init, then, when online, posts the station-list request; its
 * response fills radiolist, sets up the cover-flow pager and reveals the panel. Page changes and
 * the play button read radiolist at current_postion to stop, start or pause the stream and save
 * the chosen index in preferences, and expanding the panel requests the upcoming list for that
 * station's rs_id. Playback state arrives as EventBus strings handled by onEvent between onStart
 * and onStop, while onResume binds the manager and onDestroy stops playback, cancels the
 * notification and unbinds. Several views are static fields, so they always hold the most recently
 * inflated instances.
 */
package com.app.tbc.Radio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import com.app.tbc.Adapters.Adapter_radio_listing;
import com.app.tbc.Adapters.Adapter_slidingpanel_list;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.CrousalView.CoverFlow;
import com.app.tbc.CrousalView.PagerContainer;
import com.app.tbc.R;
import com.app.tbc.player.PlaybackStatus;
import com.app.tbc.player.RadioManager;
import com.app.tbc.player.RadioService;
import com.google.android.gms.analytics.Tracker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioActivity extends Fragment {

    /**
     * Static, and reassigned on every init; it carries the page-change listener that drives
     * station selection, while the adapter and cover flow are applied to pager, which comes from
     * mContainer.
     */
    private static ViewPager radio_view_pager;
    private ViewPager pager;
    /**
     * Public static; shown when the panel is anchored or expanded and hidden when it collapses.
     */
    public static LinearLayout ll_main;
    private PagerContainer mContainer;
    /**
     * Public static sliding panel, assigned in bottom_sliding_panel; it stays GONE until a
     * non-empty station list has arrived.
     */
    public static SlidingUpPanelLayout mLayout;
    private ProgressBar pb_radio;
    private LinearLayout ll_progress,ll_progress_drag, ll_nodata_drag;
    private Button play;
    /**
     * Public static play/pause icon; onEvent sets the pause image only for PLAYING, and every
     * other path sets the play image.
     */
    public static ImageView btn_play;
    private TextView tv_radio_status, tv_radio_title_sub, tv_start_time, tv_end_time;
    private RadioManager radioManager;
    /**
     * Rows of the upcoming-programme list, keyed rp_id, rs_id, rp_title, rp_start_time,
     * rp_end_time and rp_status; each successful upcoming response clears and refills it, and the
     * panel adapter is built on this list.
     */
    private ArrayList<HashMap<String, String>> upcoming_radiolist = new ArrayList<>();
    /**
     * Station rows keyed rs_id, rs_title, rs_for, rs_url, rs_start_time, rs_end_time, rs_status
     * and rs_add_time, with both times already formatted by convertUTCTime; a row's index is the
     * pager page that shows it.
     */
    private ArrayList<HashMap<String, String>> radiolist = new ArrayList<>();
    private Adapter_radio_listing adapter;
    private Adapter_slidingpanel_list adapter_slidingpanel_list;
    private String streamURL = "http://s12.myradiostream.com:4574/;listen.m4a";
    /**
     * Index into radiolist of the selected page; it starts at 0, so the play button targets the
     * first station until a page change updates it.
     */
    private  int current_postion=0;
    /**
     * Stays -1 until a stream has been started, so a page change only calls stop once something
     * was played; for example, first selecting page 2 skips stop and sets this to 2.
     */
    private int previous = -1;
    /**
     * Only the availability request is tagged with this and sent through the application-wide
     * queue; the station and upcoming requests go to fresh queues without the tag, so
     * cancelPendingRequests(TAG) in onPageSelected is aimed at the tagged request.
     */
    public static final String TAG = "MyTag";
    private ListView list_coming_up;
    /**
     * Public static flag: 1 while the panel is anchored or expanded, 0 once it collapses;
     * switching to HIDDEN leaves it unchanged.
     */
    public static int sliding_panel_colle_expand = 0;
    /**
     * Root of the inflated layout; init and bottom_sliding_panel find every view through it, so
     * both must run after inflation.
     */
    private View view;
    private Tracker mTracker;
    private ScrollView scrollview;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first because init looks up every view from this root, and mLayout used
        // just below is only assigned inside init.
        view = inflater.inflate(R.layout.activity_radio, container, false);
        radioManager = RadioManager.with(getActivity());
        init();
        // Both branches hide the panel and show the progress view, but only the online branch
        // sends the request, so offline the progress view stays until the view is created again.
        if (InternetConnection.checkConnection(getActivity())){

            mLayout.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            radio_api();

         }else {

            mLayout.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void init() {

        mContainer =(PagerContainer) view.findViewById(R.id.pager_container_radio);
        radio_view_pager = (ViewPager) view.findViewById(R.id.radio_view_pager);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        ll_main =(LinearLayout)view.findViewById(R.id.ll_main);

        pb_radio = (ProgressBar) view.findViewById(R.id.pb_radio);
        play = (Button) view.findViewById(R.id.play);
        btn_play =(ImageView)view.findViewById(R.id.btn_play);

        tv_radio_status = (TextView)view.findViewById(R.id.tv_radio_status);
        tv_radio_title_sub =(TextView)view.findViewById(R.id.tv_radio_title_sub);
        tv_start_time =(TextView)view.findViewById(R.id.tv_start_time);
        tv_end_time =(TextView)view.findViewById(R.id.tv_end_time);

        ll_progress_drag =(LinearLayout)view.findViewById(R.id.ll_progress_drag);
        ll_nodata_drag =(LinearLayout)view.findViewById(R.id.ll_nodata_drag);



        // The adapter and cover flow set in the station response are applied to this pager from
        // the container.
        pager = mContainer.getViewPager();
        radio_view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored first because every later step reads current_postion; the
                // three labels update even when offline.
                current_postion = position;
                tv_radio_title_sub.setText(radiolist.get(position).get("rs_for"));
                tv_start_time.setText(radiolist.get(position).get("rs_start_time"));
                tv_end_time.setText(radiolist.get(position).get("rs_end_time"));
                // Cancels tagged pending requests, which here means an availability check, before
                // the new station is handled.
                BaseApplication.getInstance().cancelPendingRequests(TAG);
                if (InternetConnection.checkConnection(getActivity())) {

                    // Stops the old stream only if one was started earlier, then resets the icon
                    // to play; a LOADING and then PLAYING event from the manager switch it back
                    // once the new stream starts.
                    if (previous != -1)
                        radioManager.stop();
                    btn_play.setImageResource(R.drawable.ic_play_arrow_black);
                    // A station without a URL is not played: the status reads no-stream, the
                    // notification is cancelled and a toast is shown, and previous keeps its old
                    // value.
                    if (TextUtils.isEmpty(radiolist.get(current_postion).get("rs_url"))) {
                        pb_radio.setVisibility(View.GONE);
                        tv_radio_status.setText(getActivity().getString(R.string.no_stream));
                        RadioService.cancel_notiffcain();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.radio_stream_not_start_yet), Toast.LENGTH_SHORT).show();

                    } else {
                        // Marking this index as previous makes the next page change stop this
                        // stream; the index is saved as a string under final_pos_when_pause, e.g.
                        // "3" for the fourth station, and the notification title becomes the
                        // station's rs_for.
                        previous = current_postion;
                        radioManager.play(radiolist.get(current_postion).get("rs_url"));
                        PreferenceUtil.putData(getActivity()).putString("final_pos_when_pause", String.valueOf(current_postion)).apply();
                        RadioService.change_title(radiolist.get(current_postion).get("rs_for"));

                    }
                }else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bottom_sliding_panel();


        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While playing, a tap pauses through playOrPause with the current URL and sets
                // the paused text at once; otherwise it follows the same empty-URL check and start
                // sequence as a page change, but without calling stop first.
                if (radioManager.isPlaying()) {
                    tv_radio_status.setText(getActivity().getString(R.string.paused));
                    btn_play.setImageResource(R.drawable.ic_play_arrow_black);
                    radioManager.playOrPause(radiolist.get(current_postion).get("rs_url"));


                } else {

                    if (InternetConnection.checkConnection(getActivity())) {

                        if (TextUtils.isEmpty(radiolist.get(current_postion).get("rs_url"))) {
                            pb_radio.setVisibility(View.GONE);
                            tv_radio_status.setText(getActivity().getString(R.string.no_stream));
                            RadioService.cancel_notiffcain();
                            Toast.makeText(getActivity(), getActivity().getString(R.string.radio_stream_not_start_yet), Toast.LENGTH_SHORT).show();

                        } else {
                            previous = current_postion;
                            radioManager.play(radiolist.get(current_postion).get("rs_url"));
                            PreferenceUtil.putData(getActivity()).putString("final_pos_when_pause", String.valueOf(current_postion)).apply();

                            RadioService.change_title(radiolist.get(current_postion).get("rs_for"));

                        }

                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Setting a listener makes ll_main clickable, so taps on it are consumed here instead of
        // reaching the views beneath it.
        ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


    }


    /**
     * call radio api
     */
    private void radio_api()
    {
        // The body always carries first_key; a logged-in user adds the stored security_key,
        // user_id and language_flag, while a guest sends empty api_key and user_id with lang "1".
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("first_key", PreferenceUtil.Apikey);

            // Only a stored is_login of "1" counts as logged in; any other value, including a
            // missing one, which reads as "", takes the guest branch.
            if ((PreferenceUtil.getData(getActivity()).getString("is_login", "")).equalsIgnoreCase("1"))
            {
                jobj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jobj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jobj.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));
                jobj.put("is_login", "1");

            }else
            {
                jobj.put("api_key", "");
                jobj.put("user_id", "");
                jobj.put("is_login", "0");
                jobj.put("lang", "1");

            }

            // keys are left out of the logged request
            JSONObject logObj = new JSONObject(jobj.toString());
            logObj.remove("first_key");
            logObj.remove("api_key");
            Log.e("responce", logObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the body to the Base_Url string resource plus the endpoint name; Volley delivers
        // both listeners on the main thread.
        JsonObjectRequest mJsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getRadioStreamingList",
                jobj, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                Log.e("respo_radio", response.toString());
                try {

                    // Status "1" means success, "400" hands control to PreferenceUtil.returnLogin,
                    // and any other status shows the server's message.
                    if (response.getString("status").equalsIgnoreCase("1")) {

                        // radiolist is cleared before the loop so a repeated response replaces the
                        // rows rather than appending; three entries become pages 0, 1 and 2.
                        JSONArray data = response.getJSONObject("data").getJSONArray("streamList");
                        radiolist.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            HashMap<String, String> temphm = new HashMap<>();
                            temphm.put("rs_id", jsonObject.getString("rs_id"));
                            temphm.put("rs_title", jsonObject.getString("rs_title"));
                            temphm.put("rs_for", jsonObject.getString("rs_for"));
                            temphm.put("rs_url", jsonObject.getString("rs_url"));
                            // Both times are stored already formatted as 12-hour clock text, or as
                            // "Not applicable" when the server value doesn't parse.
                            temphm.put("rs_start_time", convertUTCTime(jsonObject.getString("rs_start_time")));
                            temphm.put("rs_end_time", convertUTCTime(jsonObject.getString("rs_end_time")));
                            temphm.put("rs_status", jsonObject.getString("rs_status"));
                            temphm.put("rs_add_time", jsonObject.getString("rs_add_time"));


                            radiolist.add(temphm);

                            if (i==0)
                            {

                                streamURL = jsonObject.getString("rs_url");



                            }

                        }

                        // The adapter is built in one posted runnable and attached in a second one
                        // posted after it; runOnUiThread runs them in that order, so the adapter
                        // exists before setAdapter reads it.
                        if (getActivity() !=null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    adapter = new Adapter_radio_listing(getActivity(), radiolist);

                                }
                            });
                        }

                        if (getActivity() !=null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pager.setAdapter(adapter);
                                    // The off-screen limit equals the station count, so with 5
                                    // stations up to 5 pages on each side stay attached instead of
                                    // being destroyed while the user swipes.
                                    pager.setOffscreenPageLimit(adapter.getCount());
                                    // Turning off child clipping and enabling overlap lets
                                    // neighbouring pages draw past their bounds; the cover flow
                                    // then scales side pages by 0.3 with no margin or spacing.
                                    pager.setClipChildren(false);

                                    mContainer.setOverlapEnabled(true);
                                    new CoverFlow.Builder()
                                            .with(pager)
                                            .pagerMargin(0f)
                                            .scale(0.3f)
                                            .spaceSize(0f)
                                            .build();


                                }
                            });
                        }
                        // An empty streamList leaves no station to show or play, so the panel
                        // stays hidden and the user is told there is nothing to play.
                        if (radiolist.isEmpty()) {
                            ll_progress.setVisibility(View.GONE);
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getActivity().getString(R.string.nodata_availablenow), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The first station's details are written here because no page-selected
                        // callback has run yet for the initial page 0.
                        tv_start_time.setText(radiolist.get(0).get("rs_start_time"));
                        tv_end_time.setText(radiolist.get(0).get("rs_end_time"));

                        tv_radio_title_sub.setText(radiolist.get(0).get("rs_for"));




                        // The panel is revealed and the spinner hidden only after at least one
                        // station exists.
                        mLayout.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);



                    }
                    else if (response.getString("status").equalsIgnoreCase("400")) {

                        PreferenceUtil.returnLogin(getActivity());
                    } else {
                        if (getActivity() !=null) {
                            Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Failures are only logged, so the progress view stays visible and the panel stays
                // hidden.
                Log.d("VolleyError", "Error: " + error.getMessage());


            }


        })

        {

            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                // Returns an empty map, so the request carries no extra headers.
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }


        };
        // retry() throws, so a timeout or other retryable failure goes straight to the error
        // listener. Each attempt waits 20000 ms, which is 20 seconds; the retry count returned
        // below is only reported, never checked here.
        mJsonObjRequest.setRetryPolicy(new RetryPolicy() {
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

        // A new request queue is created on every call instead of using the shared application
        // queue.
        RequestQueue mRequestQueue = Volley.newRequestQueue(getActivity());
        mRequestQueue.add(mJsonObjRequest);
    }

    /**
     * call upcoming radio api
     */
    private void upcoming_radio_api(String rs_id)
    {
        // Builds the same login-dependent body as the station request, plus the rs_id of the
        // station whose programmes are wanted.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("first_key", PreferenceUtil.Apikey);

            if ((PreferenceUtil.getData(getActivity()).getString("is_login", "")).equalsIgnoreCase("1"))
            {
                jobj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jobj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jobj.put("is_login", "1");
                jobj.put("rs_id", rs_id);
                jobj.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));


            }else
            {
                jobj.put("api_key", "");
                jobj.put("user_id", "");
                jobj.put("is_login", "0");
                jobj.put("rs_id", rs_id);
                jobj.put("lang", "1");


            }

            // keys are left out of the logged request
            JSONObject logObj = new JSONObject(jobj.toString());
            logObj.remove("first_key");
            logObj.remove("api_key");
            Log.e("responce", logObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest mJsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getUpcomingRadioStreamingList",
                jobj, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                Log.e("respo_upcoming_radio", response.toString());
                try {

                    if (response.getString("status").equalsIgnoreCase("1")) {

                        // Reads data.upcomingList; the list is cleared before refilling, and both
                        // times pass through convertUTCTime like the station times.
                        JSONArray data = response.getJSONObject("data").getJSONArray("upcomingList");
                        upcoming_radiolist.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            HashMap<String, String> temphm = new HashMap<>();
                            temphm.put("rp_id", jsonObject.getString("rp_id"));
                            temphm.put("rs_id", jsonObject.getString("rs_id"));
                            temphm.put("rp_title", jsonObject.getString("rp_title"));
                            temphm.put("rp_start_time", convertUTCTime(jsonObject.getString("rp_start_time")));
                            temphm.put("rp_end_time", convertUTCTime(jsonObject.getString("rp_end_time")));
                            temphm.put("rp_status", jsonObject.getString("rp_status"));


                            upcoming_radiolist.add(temphm);

                        }

                        // A new adapter is built on every successful response; the list is then
                        // shown and the drag spinner hidden.
                        if (getActivity() !=null) {
                            adapter_slidingpanel_list = new Adapter_slidingpanel_list(getActivity(), upcoming_radiolist);



                            list_coming_up.setAdapter(adapter_slidingpanel_list);
                        }


                        list_coming_up.setVisibility(View.VISIBLE);
                        ll_progress_drag.setVisibility(View.GONE);


                    }
                    else if (response.getString("status").equalsIgnoreCase("400")) {

                        PreferenceUtil.returnLogin(getActivity());
                    } else {
                         // Any status other than "1" or "400" shows the no-data view in the panel
                         // and hides both the list and the spinner.
                         if (getActivity() !=null) {
                             ll_nodata_drag.setVisibility(View.VISIBLE);
                             list_coming_up.setVisibility(View.GONE);
                             ll_progress_drag.setVisibility(View.GONE);
                         }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("VolleyError", "Error: " + error.getMessage());


            }


        })

        {

            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }


        };
        // Same policy as the station request: a single 20-second attempt, with any retryable
        // failure passed straight to the error listener.
        mJsonObjRequest.setRetryPolicy(new RetryPolicy() {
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

        // Like the station request, this uses a new queue rather than the shared one.
        RequestQueue mRequestQueue = Volley.newRequestQueue(getActivity());
        mRequestQueue.add(mJsonObjRequest);
    }

    /**
     * call radio service availability api
     */
    private void radio_service_ava_api(String rs_id, final int post)
    {
        // The post argument is only used in the two log tags; the body matches the upcoming
        // request, with the station's rs_id.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("first_key", PreferenceUtil.Apikey);

            if ((PreferenceUtil.getData(getActivity()).getString("is_login", "")).equalsIgnoreCase("1"))
            {
                jobj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jobj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jobj.put("is_login", "1");
                jobj.put("rs_id", rs_id);
                jobj.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));


            }else
            {
                jobj.put("api_key", "");
                jobj.put("user_id", "");
                jobj.put("is_login", "0");
                jobj.put("rs_id", rs_id);
                jobj.put("lang", "1");


            }

            // keys are left out of the logged request
            JSONObject logObj = new JSONObject(jobj.toString());
            logObj.remove("first_key");
            logObj.remove("api_key");
            Log.e("respo_radio_avai_or_"+post, logObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest mJsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "checkCurrentRadioStreaming",
                jobj, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                Log.e("respo_radio_avai_or_not"+post, response.toString());
                try {

                    if (response.getString("status").equalsIgnoreCase("1")) {

                        // When is_live is "1", the current station is toggled through playOrPause
                        // rather than play, so a stream that is already playing would be paused;
                        // otherwise the status text is set twice and the not-started message is
                        // the one left showing.
                        if (response.getString("is_live").equalsIgnoreCase("1")) {


                            if (TextUtils.isEmpty(radiolist.get(current_postion).get("rs_url"))) {

                                Toast.makeText(getActivity(), getActivity().getString(R.string.radio_stream_not_start_yet), Toast.LENGTH_SHORT).show();


                            } else {
                                previous = current_postion;
                                radioManager.playOrPause(radiolist.get(current_postion).get("rs_url"));
                                RadioService.change_title(radiolist.get(current_postion).get("rs_for"));

                            }
                        } else {

                            pb_radio.setVisibility(View.GONE);
                            tv_radio_status.setText(getActivity().getString(R.string.no_stream));
                            RadioService.cancel_notiffcain();
                            tv_radio_status.setText(getActivity().getString(R.string.radio_stream_not_start_yet));


                        }

                    }
                    else if (response.getString("status").equalsIgnoreCase("400")) {

                        PreferenceUtil.returnLogin(getActivity());
                    } else {
                        if (getActivity() !=null) {
                            Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("VolleyError", "Error: " + error.getMessage());


            }


        })

        {

            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }


        };
        mJsonObjRequest.setRetryPolicy(new RetryPolicy() {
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

        // Tagging with TAG and using the shared queue is what lets onPageSelected cancel this
        // request when the selection changes.
        mJsonObjRequest.setTag(TAG);
        BaseApplication.getInstance().addToRequestQueue(mJsonObjRequest);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop limits event delivery to when the
        // fragment is started, since onEvent touches views and getActivity.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Playback, the notification and the service binding are all released when the fragment is
        // destroyed, while bind runs in every onResume.
        radioManager.stop();
        RadioService.cancel_notiffcain();
        radioManager.unbind();
        super.onDestroy();
    }



    @Override
    public void onResume()
    {
        super.onResume();
        radioManager.bind();
        // Reports a screen view with this label through the application-wide tracker.
        BaseApplication.getInstance().trackScreenView("Home-> Radio Screen");

    }


    @Subscribe
    public void onEvent(String status) {
        // Matches the status string against the PlaybackStatus constants; any other string is
        // ignored. STOPPED and PAUSED only reset the icon and leave the status text as it was.
        switch (status) {
            case PlaybackStatus.LOADING:
                btn_play.setImageResource(R.drawable.ic_play_arrow_black);
                tv_radio_status.setText(getActivity().getString(R.string.loading_full));
                pb_radio.setVisibility(View.VISIBLE);
                break;
            case PlaybackStatus.PLAYING:
                btn_play.setImageResource(R.drawable.ic_pause_black);
                tv_radio_status.setText(getActivity().getString(R.string.nowplaying));
                pb_radio.setVisibility(View.GONE);
                break;
            case PlaybackStatus.STOPPED:
                btn_play.setImageResource(R.drawable.ic_play_arrow_black);
                break;
            case PlaybackStatus.PAUSED:
                btn_play.setImageResource(R.drawable.ic_play_arrow_black);
                break;
            case PlaybackStatus.IDLE:
                break;
            // On error the spinner is hidden, the notification is cancelled and the no-stream text
            // is shown both in the status label and as a toast.
            case PlaybackStatus.ERROR:
                pb_radio.setVisibility(View.GONE);
                tv_radio_status.setText(getActivity().getString(R.string.no_stream));
                RadioService.cancel_notiffcain();
                Toast.makeText(getActivity(), R.string.no_stream, Toast.LENGTH_SHORT).show();
                break;
        }



    }
    private void bottom_sliding_panel() {

        // Finds the upcoming list and the arrow icon; tapping a list item does nothing.
        list_coming_up = (ListView) view.findViewById(R.id.list_coming_up);
        ImageView iv_arraw = (ImageView) view.findViewById(R.id.iv_arraw);

        list_coming_up.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });


        // mLayout is assigned here, inside init, which is why onCreateView can set its visibility
        // right after init returns.
        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("hii", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, SlidingUpPanelLayout.PanelState newState) {


                // Anchored and expanded both set the flag, show ll_main and point the arrow down,
                // but only the expanded state fetches the upcoming list.
                if (newState == PanelState.ANCHORED) {

                    sliding_panel_colle_expand =1;
                    ll_main.setVisibility(View.VISIBLE);
                    iv_arraw.setImageResource(R.drawable.down_arrow);


                }else if (newState == PanelState.EXPANDED) {

                    sliding_panel_colle_expand =1;
                    ll_main.setVisibility(View.VISIBLE);
                    iv_arraw.setImageResource(R.drawable.down_arrow);

                    if (InternetConnection.checkConnection(getActivity())) {
                        ll_nodata_drag.setVisibility(View.GONE);
                        list_coming_up.setVisibility(View.GONE);
                             ll_progress_drag.setVisibility(View.VISIBLE);
                         // Shows only the drag spinner, then requests the programmes for the
                         // currently selected station's rs_id.
                         upcoming_radio_api(radiolist.get(current_postion).get("rs_id"));
                    }else{
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }


                } else if (newState == PanelState.COLLAPSED) {

                    // Collapsing resets the flag and restores the spinner-only view, so the next
                    // expand starts from the loading state.
                    sliding_panel_colle_expand =0;
                    iv_arraw.setImageResource(R.drawable.up_arrow);
                    ll_main.setVisibility(View.GONE);
                    ll_nodata_drag.setVisibility(View.GONE);
                    list_coming_up.setVisibility(View.GONE);
                    ll_progress_drag.setVisibility(View.VISIBLE);


                }
            }
        });
        // Whichever branch runs, the call at the end of this method sets COLLAPSED afterwards, so
        // the panel always ends up collapsed.
        if (mLayout.getPanelState() == PanelState.COLLAPSED) {
            mLayout.setPanelState(PanelState.HIDDEN);
        } else {
            mLayout.setPanelState(PanelState.COLLAPSED);
        }

        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
        mLayout.setPanelState(PanelState.COLLAPSED);
    }

    /**
     * reformat a server timestamp as a 12-hour clock time
     */
    public static String convertUTCTime(final String utcTime) {

        String cdate = null;
        // The parse pattern and the 12-hour output pattern both use the default time zone, so the
        // clock value passes through unshifted; an input whose time part is 18:05:00 becomes 06:05
        // PM in an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date myDate = sdf.parse(utcTime);


            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");


            cdate = sdf1.format(myDate);

        } catch (ParseException e) {
            e.printStackTrace();
            // Any text that doesn't match the pattern yields "Not applicable" instead of throwing.
            cdate ="Not applicable";
        }
        return cdate;
    }




}
