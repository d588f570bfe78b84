/*
 * Asks the backend for the live stream, today's past programmes and a list of adverts, then shows
 * one randomly picked advert (an image or a video) before attaching the live player. init looks up
 * the views and, when online, calls getlive_api. Its Volley response fills pastarray_List and
 * ad_arraylist, sets random_pos and starts a six-second CountDownTimer whose onFinish swaps the
 * advert area for videoView1. timer, random_pos and ad_arraylist are shared with onDestroy, which
 * cancels a pending countdown and frees an advert video player. Rotation and back presses go to
 * PlayerManager first.
 */
package com.app.tbc.LiveStriming;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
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
import com.app.tbc.Adapters.Adapter_past_programa_list;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tcking.github.com.giraffeplayer2.DefaultMediaController;
import tcking.github.com.giraffeplayer2.PlayerManager;
import tcking.github.com.giraffeplayer2.VideoView;

public class Play_live_streaming extends AppCompatActivity {
    /**
     * videoView1 is built in code rather than found in the layout; it gets its path from the
     * response and joins the view tree only when the countdown finishes.
     */
    private VideoView videoView1, video_view_advertise;
    private LinearLayout video_view, ll_main, ll_progress;
    private TextView tv_news_title, tv_news_date, time_ad, nodata_past_array;
    private ImageView btn_down, iv_ad_view;
    private RecyclerView rv_past_pro_list;
    private Handler handler = new Handler();
    private RelativeLayout ad_view, rl_video_view_nostream, rl_video_view_main;
    /**
     * Holds the first liveStream entry's fields, with start and end times already reformatted by
     * convertUTCTime.
     */
    private HashMap<String, String> first_hashmap;
    /**
     * Backing list for the past-programme adapter; it is cleared before each refill.
     */
    private ArrayList<HashMap<String, String>> pastarray_List = new ArrayList<>();
    /**
     * Appended to without clearing, and filled once per response; every entry's advertise_type
     * decides image versus video.
     */
    private ArrayList<HashMap<String, String>> ad_arraylist = new ArrayList<>();
    /**
     * Index of the advert on show; the timer's onFinish and onDestroy read it again to tell
     * whether a video advert player must be released.
     */
    private int random_pos = 0;
    /**
     * Stays null when the stored url is empty; the player's path is set from the response's
     * vs_common_url instead.
     */
    private String testUrl;
    /**
     * Non-null only after a successful response that contained at least one live stream entry.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_live_streaming);
        // Finds the views and, if a connection exists, starts the request that drives the rest of
        // the screen.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name to the application's analytics tracker each time the activity
        // comes to the foreground.
        BaseApplication.getInstance().trackScreenView("Home-> Television Details Screen");
    }

    @Override
    protected void onDestroy() {
        // A screen closed during the advert never switches to the stream; the advert's player is
        // released here, as the timer's onFinish would have done.
        if (timer != null) {
            timer.cancel();
            // advertise_type "1" means the advert was an image loaded with Picasso, so only other
            // types have a player to release; the emptiness check keeps get(random_pos) from
            // failing when no adverts arrived.
            if (!ad_arraylist.isEmpty() && !ad_arraylist.get(random_pos).get("advertise_type").equalsIgnoreCase("1")) {
                video_view_advertise.getPlayer().release();
            }
        }
        super.onDestroy();
    }

    private void init() {

        // An empty stored url only shows a toast; setup and the network request still go ahead.
        if (PreferenceUtil.getData(getApplicationContext()).getString("vs_common_url", "").isEmpty()) {
            Toast.makeText(this, "Live Streaming Url Empty", Toast.LENGTH_SHORT).show();
        } else {
            testUrl = PreferenceUtil.getData(getApplicationContext()).getString("vs_common_url", "");
        }

        tv_news_title = (TextView) findViewById(R.id.tv_news_title);
        nodata_past_array = (TextView) findViewById(R.id.nodata_past_array);
        tv_news_date = (TextView) findViewById(R.id.tv_news_date);
        btn_down = (ImageView) findViewById(R.id.btn_down);
        video_view = (LinearLayout) findViewById(R.id.video_view);

        time_ad = (TextView) findViewById(R.id.time_ad);
        ad_view = (RelativeLayout) findViewById(R.id.ad_view);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        rl_video_view_nostream = (RelativeLayout) findViewById(R.id.rl_video_view_nostream);
        rl_video_view_main = (RelativeLayout) findViewById(R.id.rl_video_view_main);
        iv_ad_view = (ImageView) findViewById(R.id.iv_ad_view);
        video_view_advertise = (VideoView) findViewById(R.id.video_view_advertise);

        // The advert area is shown first and the stream container stays hidden until the countdown
        // ends.
        ad_view.setVisibility(View.VISIBLE);
        video_view.setVisibility(View.GONE);

        // Not yet attached to any layout; onFinish adds it to video_view, so it must not be added
        // anywhere earlier.
        videoView1 = new VideoView(this);

        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rv_past_pro_list = (RecyclerView) findViewById(R.id.rv_past_pro_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_past_pro_list.setLayoutManager(mLayoutManager);
        rv_past_pro_list.setFocusable(false);

        // Both branches hide the main content behind the progress view; offline, no request is
        // made, so the progress view stays up.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            getlive_api();
        } else {
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and re-prints it as a 12-hour clock time with an AM/PM marker,
     * e.g. a time part of 14:05:00 becomes "02:05 PM". Both formats use the device's default zone
     * and locale, so no zone shift is applied. Input that does not match returns "Not applicable"
     * instead of throwing.
     */
    public static String convertUTCTime(String utc_date) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormat;
        String output = "Not applicable";
        try {
            Date parse = df.parse(utc_date);
            simpleDateFormat = new SimpleDateFormat("hh:mm a");
            output = simpleDateFormat.format(parse);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the player manager adjust the player, such as for fullscreen, when the device
        // rotates.
        PlayerManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The player manager gets the first chance to consume back, such as leaving fullscreen;
        // the activity closes only when it returns false.
        if (!PlayerManager.getInstance().onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void getlive_api() {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            // Logged-in users send their stored security key, id and language flag; guests send
            // empty credentials, is_login "0" and lang "1".
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", "1");
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("lang", "1");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // POSTs the JSON body to Base_Url plus the endpoint name; Volley delivers the listener
        // callbacks on the main thread, so they update views directly.
        JsonObjectRequest jsonObj_req = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "getLiveVideoStreaming", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_live_stream", response.toString());
                        try {
                            // Status "1" fills the screen, "400" sends the user back to login, and
                            // any other status shows the server's message.
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                // All three arrays and vs_common_url are required; a missing key
                                // throws JSONException, caught at the end, which leaves the
                                // progress view showing.
                                JSONArray jsonArray = jsonObject.getJSONArray("liveStream");
                                JSONArray pastarray = jsonObject.getJSONArray("todayPastList");
                                JSONArray addList = jsonObject.getJSONArray("addList");
                                String vs_common_url = jsonObject.getString("vs_common_url");

                                // The live player's source comes from this response value; an
                                // empty value leaves videoView1 without a path.
                                if (!vs_common_url.isEmpty()) {
                                    videoView1.setVideoPath(vs_common_url);
                                }


                                // Only the first liveStream entry is read; later entries are
                                // ignored.
                                if (jsonArray.length() > 0) {

                                    JSONObject jsonObject_main = jsonArray.getJSONObject(0);
                                    first_hashmap = new HashMap<String, String>();
                                    first_hashmap.put("vs_id", jsonObject_main.getString("vs_id"));
                                    first_hashmap.put("vs_title", jsonObject_main.getString("vs_title"));
                                    first_hashmap.put("vs_description", jsonObject_main.getString("vs_description"));
                                    first_hashmap.put("vs_cover_url", jsonObject_main.getString("vs_cover_url"));
                                    first_hashmap.put("vs_start_time", convertUTCTime(jsonObject_main.getString("vs_start_time")));
                                    first_hashmap.put("vs_end_time", convertUTCTime(jsonObject_main.getString("vs_end_time")));
                                    first_hashmap.put("vs_status", jsonObject_main.getString("vs_status"));
                                    first_hashmap.put("vs_add_time", jsonObject_main.getString("vs_add_time"));
                                    first_hashmap.put("is_alert", jsonObject_main.getString("is_alert"));

                                    tv_news_title.setText(jsonObject_main.getString("vs_title"));
                                    tv_news_date.setText(jsonObject_main.getString("vs_add_time"));

                                } else {
                                    // With no live stream the no-stream layout replaces the player
                                    // area, and both text fields show the no-data message.
                                    rl_video_view_main.setVisibility(View.GONE);
                                    rl_video_view_nostream.setVisibility(View.VISIBLE);
                                    tv_news_title.setText(getString(R.string.nodata_availablenow));
                                    tv_news_date.setText(getString(R.string.nodata_availablenow));
                                }

                                if (pastarray.length() > 0) {
                                    // Clearing first keeps a repeated response from doubling the
                                    // list.
                                    pastarray_List.clear();
                                    for (int i = 0; i < pastarray.length(); i++) {
                                        JSONObject post1 = pastarray.getJSONObject(i);
                                        HashMap<String, String> hasmap = new HashMap<String, String>();
                                        hasmap.put("vs_id", post1.getString("vs_id"));
                                        hasmap.put("vs_title", post1.getString("vs_title"));
                                        hasmap.put("vs_description", post1.getString("vs_description"));
                                        hasmap.put("vs_cover_url", post1.getString("vs_cover_url"));
                                        hasmap.put("vs_start_time", convertUTCTime(post1.getString("vs_start_time")));
                                        hasmap.put("vs_end_time", convertUTCTime(post1.getString("vs_end_time")));
                                        hasmap.put("vs_status", post1.getString("vs_status"));
                                        hasmap.put("vs_add_time", post1.getString("vs_add_time"));
                                        hasmap.put("is_alert", post1.getString("is_alert"));

                                        pastarray_List.add(hasmap);
                                    }

                                    // A new adapter is set over the refilled list rather than
                                    // notifying an existing one.
                                    Adapter_past_programa_list adapter_past_programa_list = new Adapter_past_programa_list(Play_live_streaming.this, pastarray_List);
                                    rv_past_pro_list.setAdapter(adapter_past_programa_list);

                                } else {
                                    // An empty past list hides the recycler and shows the no-data
                                    // label.
                                    rv_past_pro_list.setVisibility(View.GONE);
                                    nodata_past_array.setVisibility(View.VISIBLE);
                                }

                                if (addList.length() > 0) {
                                    for (int i = 0; i < addList.length(); i++) {
                                        JSONObject post1 = addList.getJSONObject(i);
                                        HashMap<String, String> hasmap = new HashMap<String, String>();
                                        hasmap.put("advertise_id", post1.getString("advertise_id"));
                                        hasmap.put("main_type", post1.getString("main_type"));
                                        hasmap.put("advertise_type", post1.getString("advertise_type"));
                                        hasmap.put("file_url", post1.getString("file_url"));
                                        hasmap.put("status", post1.getString("status"));
                                        hasmap.put("add_time", convertUTCTime(post1.getString("add_time")));
                                        hasmap.put("update_time", convertUTCTime(post1.getString("update_time")));
                                        ad_arraylist.add(hasmap);
                                    }
                                }


                                if (ad_arraylist.size() > 0) {

                                    // Picks an inclusive index; with 3 adverts getRandomNumber(0,
                                    // 2) calls nextInt(3), giving 0, 1 or 2.
                                    random_pos = getRandomNumber(0, ad_arraylist.size() - 1);
                                    if (ad_arraylist.get(random_pos).get("advertise_type").equalsIgnoreCase("1")) {
                                        iv_ad_view.setVisibility(View.VISIBLE);
                                        video_view_advertise.setVisibility(View.GONE);
                                        Picasso.with(getApplicationContext()).load(ad_arraylist.get(random_pos).get("file_url")).into(iv_ad_view);
                                    } else {
                                        // Hides the player controls while the advert video plays;
                                        // onFinish shows them again for the live stream.
                                        DefaultMediaController.hidecontroler();
                                        video_view_advertise.setVisibility(View.VISIBLE);
                                        iv_ad_view.setVisibility(View.GONE);
                                        video_view_advertise.setVideoPath(ad_arraylist.get(random_pos).get("file_url"));
                                        video_view_advertise.getPlayer().aspectRatio(3);
                                        video_view_advertise.getPlayer().start();
                                    }
                                }

                                // Main content is revealed only after the lists and advert are set
                                // up.
                                ll_main.setVisibility(View.VISIBLE);
                                ll_progress.setVisibility(View.GONE);

                                // Show the ad for six seconds, then switch to the live stream
                                if (jsonArray.length() > 0) {
                                    // The timer is started only when a live stream entry exists.
                                    // With an empty liveStream array, ad_view stays visible and
                                    // the player is never attached. onDestroy cancels it.
                                    timer = new CountDownTimer(6000, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                            // Whole seconds left, prefixed for a single digit,
                                            // e.g. 4200 ms left shows "00:04"; the six-second
                                            // length keeps the value below 10.
                                            time_ad.setText("00:0" + millisUntilFinished / 1000);
                                        }

                                        public void onFinish() {
                                            // Same image-versus-video test as onDestroy; only a
                                            // video advert has a player to stop and release.
                                            if (!ad_arraylist.isEmpty() && !ad_arraylist.get(random_pos).get("advertise_type").equalsIgnoreCase("1")) {
                                                video_view_advertise.getPlayer().stop();
                                                video_view_advertise.getPlayer().release();
                                            }
                                            ad_view.setVisibility(View.GONE);
                                            DefaultMediaController.showcontrroler();
                                            video_view.setVisibility(View.VISIBLE);
                                            videoView1.getPlayer().aspectRatio(3);
                                            videoView1.getPlayer().start();
                                            // Adding videoView1 here is what first puts the live
                                            // player on screen; it runs once because the timer is
                                            // started once per response.
                                            video_view.addView(videoView1);
                                        }
                                    }.start();
                                }
                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // Status "400" hands control to the login flow through
                                // PreferenceUtil.
                                PreferenceUtil.returnLogin(Play_live_streaming.this);
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e2) {
                            // Parse failures are only logged; the screen keeps whatever state it
                            // reached, often still the progress view.
                            e2.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the progress view but does not reveal ll_main, so the screen stays empty
                // apart from the toast.
                Log.d("VolleyError", "Error: " + error.getMessage());
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The request carries no extra headers; credentials travel in the JSON body.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // Each attempt waits up to 20 seconds; retry rethrows the error at once, so a timeout is
        // never retried and goes straight to the error listener, whatever getCurrentRetryCount
        // reports.
        jsonObj_req.setRetryPolicy(new RetryPolicy() {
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

        // A new request queue is created for each call of getlive_api.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObj_req);

    }

    private int getRandomNumber(int min, int max) {
        // Adding 1 to the span makes max inclusive; min equal to max always returns min.
        return new Random().nextInt((max - min) + 1) + min;
    }

}
