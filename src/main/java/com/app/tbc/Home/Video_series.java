/*
 * Shows the videos of one series, chosen by the video_parent_id intent extra. onCreate reads the
 * extra and calls init, which sets up the toolbar and list and, when online, posts once to the
 * server's getVideoSeriesList endpoint. A successful response replaces the static list with one
 * string map per item and sets a new adapter; there is no paging or refresh. The static list and
 * adapter let details_change update a favourite flag from elsewhere once a load has finished.
 */
package com.app.tbc.Home;

import android.os.Bundle;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_video_series;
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

public class Video_series extends AppCompatActivity {

    private ImageView btn_back;
    private TextView tv_tool_title;
    private RecyclerView rv_video_series_list;
    private LinearLayout ll_progress;
    private String video_parent_id;
    /**
     * Static, so every instance shares this adapter and the list below; each successful load
     * replaces the adapter.
     */
    private static Adapter_video_series adapter_video_series;
    private static ArrayList<HashMap<String, String>> video_series_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_series);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // If the extra is missing, video_parent_id stays null, and JSONObject.put with a null
            // value leaves the key out of the body.
            video_parent_id = bundle.getString("video_parent_id");
        }

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Home-> VideoSeries Screen");
    }

    private void init() {

        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        tv_tool_title.setText(getResources().getString(R.string.videoseries));
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back icon behaves like the system back key.
                onBackPressed();
            }
        });


        rv_video_series_list = (RecyclerView) findViewById(R.id.rv_video_series_list);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_video_series_list.setLayoutManager(mLayoutManager);

        // Until the response arrives, the list is hidden behind ll_progress. Offline, no request
        // is made and the progress view stays up with a toast.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_progress.setVisibility(View.VISIBLE);
            rv_video_series_list.setVisibility(View.GONE);
            video_Series_api();
        } else {
            ll_progress.setVisibility(View.VISIBLE);
            rv_video_series_list.setVisibility(View.GONE);
            Toast.makeText(Video_series.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

    }

    private void video_Series_api() {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Both branches send first_key. Logged-in users add their stored key, id and language;
            // guests send empty strings, is_login "0" and lang "1". No categories or page number
            // are sent.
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
            jsonObject.put("video_parent_id", video_parent_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getVideoSeriesList",
                jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {

                        // Writes the whole response to the log at error level.
                        Log.e("respo_video_series", response.toString());

                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {

                                JSONArray videoList = response.getJSONObject("data").getJSONArray("videoList");

                                // Cleared on each success, so a reload replaces the items instead
                                // of appending to them.
                                video_series_list.clear();

                                for (int i = 0; i < videoList.length(); i++) {

                                    JSONObject jsonObject2 = videoList.getJSONObject(i);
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
                                    // Only the add time is reformatted. A missing key makes
                                    // getString throw, and the catch below leaves the list partly
                                    // filled with no new adapter, so the progress view stays
                                    // visible.
                                    hashMap.put("news_add_time", convertUTCTime(jsonObject2.getString("news_add_time")));
                                    hashMap.put("news_last_update_time", jsonObject2.getString("news_last_update_time"));
                                    hashMap.put("news_views_count", jsonObject2.getString("news_views_count"));
                                    hashMap.put("news_top_stories", jsonObject2.getString("news_top_stories"));
                                    hashMap.put("cat_title", jsonObject2.getString("cat_title"));
                                    hashMap.put("is_favourite", jsonObject2.getString("is_favourite"));
                                    hashMap.put("time_ago", jsonObject2.getString("time_ago"));

                                    video_series_list.add(hashMap);
                                }

                                // A new adapter is created on each success instead of notifying
                                // the old one.
                                adapter_video_series = new Adapter_video_series(Video_series.this, video_series_list);
                                rv_video_series_list.setAdapter(adapter_video_series);

                                ll_progress.setVisibility(View.GONE);
                                rv_video_series_list.setVisibility(View.VISIBLE);

                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // Status "400" is handed to PreferenceUtil.returnLogin.
                                PreferenceUtil.returnLogin(Video_series.this);
                            } else {
                                // Any other status only shows the server's message, and the
                                // progress view stays.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("VolleyError", "Error: " + error.getMessage());
                        // Only the progress view is hidden; the list stays GONE, so the screen is
                        // left empty apart from the toast.
                        ll_progress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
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

        // Each attempt waits up to 20 s. retry rethrows the error, so there is a single attempt
        // before the error listener runs.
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
        // Builds and starts a new RequestQueue on every call instead of using a shared one.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(request);
    }

    //..change data when favourite insert/delete..//
    public static void details_change(int pos, String value, int flag) {

        // Only flag 5 is handled; other flags do nothing. pos must be in range for the static
        // list, and the adapter must exist from a finished load.
        if (flag == 5) {

            video_series_list.get(pos).put("is_favourite", value);

            adapter_video_series.notifyDataSetChanged();

        }

    }

    //..convert utc date
    public static String convertUTCTime(String newsdate) {
        String crrenttime = null;

        // Reads year-month-day hour:minute:second in the default time zone and returns the full
        // month name, day, a comma and the year; text that does not parse yields "Not applicable".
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
