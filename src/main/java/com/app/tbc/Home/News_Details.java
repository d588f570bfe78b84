/*
 * Shows one news item fetched by the id in the launching intent, and lets the user favourite it,
 * download its image and share it. onCreate reads the extras and calls init, which wires the
 * buttons and starts news_details_api; a successful reply fills the views and related list, stores
 * image_url, is_download and news_title, then calls view_news_api. The download button opens
 * dialog_download, which saves image_url into dirPath under the news id and then reports it
 * through download_news_api. fav_api sends the favourite toggle and passes the new state back to
 * the list screen chosen by flag and position.
 */
package com.app.tbc.Home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.app.tbc.Adapters.Adapter_fea_contct_list;
import com.app.tbc.Adapters.Adapter_tag;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Category.Category_Details;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.DownloadUtil.Utils;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Signup;
import com.app.tbc.R;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News_Details extends AppCompatActivity {
    private ImageView news_image, btn_fav, btn_download, btn_back, btn_share;
    /**
     * Static reference set in onCreate; the login and signup buttons start their activities from
     * it.
     */
    private static Activity activity;

    private Button btn_login, btn_signup;
    private Dialog dialog_signup_login, dialog_download;


    private TextView tv_new_title, tv_news_date, tv_new_details;
    private RecyclerView rv_tag;
    /**
     * Id from the "news_id" extra; used as the request id, the downloaded file name and the id in
     * the share text.
     */
    private String news_id;
    private RecyclerView rv_featur_and_contact_list;
    /**
     * Rows for the related-news strip, one map per element of the reply's "features" array; the
     * adapter is given this same list.
     */
    private ArrayList<HashMap<String, String>> features_list = new ArrayList<>();
    /**
     * From the intent extras and 0 if there is no bundle. fav_api uses flag to pick which list
     * screen to update and position as the row index there; flag 0 matches no branch, so no list
     * is updated.
     */
    private int position = 0, flag = 0;
    private ScrollView sv_main;
    private LinearLayout ll_progress;

    /**
     * Empty until the details reply arrives; dialog_download passes this value to the downloader
     * as the source URL.
     */
    private String image_url = "";
    /**
     * Folder for downloaded images, set in onCreate before init starts the details request that
     * reads it.
     */
    private String dirPath = "";

    /**
     * Server's "0"/"1" download state as a string; "1" makes the download button show a toast
     * instead of opening the dialog.
     */
    private String is_download = "0";
    /**
     * Empty until the details reply sets it, so a share before loading sends a blank title.
     */
    private String news_title = "";
    private String new_image_url = "";
    private View view;

    /**
     * Guard so only the first login or signup tap in a dialog acts; dialog_signup_login1 resets it
     * to 0 each time it builds the dialog.
     */
    private int flag_signup_login = 0;

    /**
     * Id returned by PRDownloader for the current download; dialog_download uses it to choose
     * pause, resume or a new start. The cancel and error handlers set it back to 0.
     */
    private int downloadIdOne;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news__details);

        activity = this;

        // Computed before init, because the details reply and the download both build file paths
        // from dirPath.
        dirPath = Utils.getRootDirPath(getApplicationContext());


        // Missing extras leave news_id null and position and flag at 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            news_id = bundle.getString("news_id");
            position = bundle.getInt("position");
            flag = bundle.getInt("flag");
        }
        // Must run before the visibility check below, because btn_download is looked up inside
        // init.
        init();

        // download_icon set to 1 hides the download button here; onBackPressed puts it back to 0
        // when the screen closes.
        if (PreferenceUtil.download_icon == 1) {
            btn_download.setVisibility(View.INVISIBLE);
        } else {
            btn_download.setVisibility(View.VISIBLE);

        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends a screen view on every resume, including returns from the login screens, not only
        // on first display.
        BaseApplication.getInstance().trackScreenView("NewsDetails Screen");
    }

    /**
     * Looks up all views, attaches the button handlers, then starts the details load. Listeners
     * are set before the request, so they exist when content appears.
     */
    private void init() {
        news_image = findViewById(R.id.news_image);
        tv_new_title = findViewById(R.id.tv_new_title);
        tv_news_date = findViewById(R.id.tv_news_date);
        tv_new_details = findViewById(R.id.tv_new_details);
        btn_fav = findViewById(R.id.btn_fav);
        btn_download = findViewById(R.id.btn_download);
        btn_share = findViewById(R.id.btn_share);
        rv_tag = findViewById(R.id.rv_tag);
        sv_main = findViewById(R.id.sv_main);
        ll_progress = findViewById(R.id.ll_progress);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rv_featur_and_contact_list = findViewById(R.id.rv_featur_and_contact_list);

        // The layout manager for the related list is set once here; its adapter is attached only
        // when a details reply has features.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_featur_and_contact_list.setLayoutManager(horizontalLayoutManagaer);

        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already downloaded shows a toast. Otherwise a logged-in user ("is_login" equals
                // "1") who is online gets the download dialog, while offline nothing happens. A
                // logged-out user gets the login/signup dialog.
                if (is_download.equalsIgnoreCase("0")) {
                    if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                        if (InternetConnection.checkConnection(getApplicationContext())) {

                            dialog_download();

                        }

                    } else {
                        dialog_signup_login1();
                    }

                } else {
                    Toast.makeText(News_Details.this, getString(R.string.already_downloadd), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged in and online calls fav_api; logged in but offline shows a toast; a
                // logged-out user gets the login/signup dialog.
                if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                    // fav_api_call

                    if (InternetConnection.checkConnection(getApplicationContext())) {
                        fav_api(news_id);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    dialog_signup_login1();
                }
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares plain text through the system chooser, made from the loaded title, a link
                // built from news_id and a store link built from this app's package name.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "\nRead " + news_title + " on TBC app Android Play Store\n" + "http://news-portal.example/app/normal.php?news_id=" + news_id + "\nClick below link to download App\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());

                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        // Both branches hide the content and show the spinner; only the online branch sends a
        // request, and the response handler is what reveals the content.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            sv_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);

            news_details_api();

        } else {
            sv_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {

        // Clears the flag that onCreate read to hide the download button, so the next screen
        // starts with download_icon at 0.
        if (PreferenceUtil.download_icon == 1) {
            PreferenceUtil.download_icon = 0;
        }
        super.onBackPressed();

    }

    /**
     * Builds a new full-screen dialog that cannot be dismissed by back or outside touches; it
     * closes only through cancel, completion or error. The status of downloadIdOne decides the
     * branch: running pauses, paused resumes, anything else starts a new download.
     */
    public void dialog_download() {
        dialog_download = new Dialog(this, R.style.full_screen_dialog);
        dialog_download.setCancelable(false);
        dialog_download.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_download.setContentView(R.layout.dialoge_download);
        dialog_download.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog_download.show();

        Button buttonCancelOne = (Button) dialog_download.findViewById(R.id.buttonCancelOne);
        final ProgressBar progressBarOne = (ProgressBar) dialog_download.findViewById(R.id.progressBarOne);
        final TextView textViewProgressOne = (TextView) dialog_download.findViewById(R.id.textViewProgressOne);


        // Pausing leaves the progress bar in its default state, because the bar setup below runs
        // only in the else branch.
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne);
        } else {
            // Indeterminate blue spinner until the start/resume listener reports that bytes are
            // flowing.
            progressBarOne.setIndeterminate(true);
            progressBarOne.getIndeterminateDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
                PRDownloader.resume(downloadIdOne);

            } else {

                if (dirPath != null) {


                    // Saves image_url into dirPath with news_id as the file name.
                    // check_already_stored_video looks for that name, and the details reply loads
                    // dirPath + "/" + news_id.
                    downloadIdOne = PRDownloader.download(image_url, dirPath, news_id)
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                    // Switches to percent mode and enables the cancel button once
                                    // the transfer begins.
                                    progressBarOne.setIndeterminate(false);
                                    buttonCancelOne.setEnabled(true);
                                }
                            })
                            .setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {

                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    // Resets the dialog widgets and clears the stored id after a
                                    // cancel.
                                    buttonCancelOne.setEnabled(false);
                                    progressBarOne.setProgress(0);
                                    textViewProgressOne.setText("");
                                    downloadIdOne = 0;
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(Progress progress) {
                                    // Multiplies before dividing so the long math keeps the
                                    // percent. For example, 250 of 1000 bytes gives 25000 / 1000 =
                                    // 25, while 250 / 1000 * 100 would give 0.
                                    long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                    progressBarOne.setProgress((int) progressPercent);
                                    textViewProgressOne.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                                    progressBarOne.setIndeterminate(false);
                                }
                            }).start(new OnDownloadListener() {

                                                @Override
                                                public void onDownloadComplete() {
                                                    // Closes the dialog, then reports the download to
                                                    // the server if online; that reply is what sets
                                                    // is_download to "1".
                                                    buttonCancelOne.setEnabled(false);
                                                    dialog_download.dismiss();

                                                    if (InternetConnection.checkConnection(getApplicationContext())) {
                                                        download_news_api(news_id);
                                                    }
                                                }

                                                @Override
                                                public void onError(com.downloader.Error error) {
                                                    // Shows a toast, resets the progress widgets and
                                                    // clears the id, then closes the dialog.
                                                    Toast.makeText(getApplicationContext(), getString(R.string.some_error_occurred_download), Toast.LENGTH_SHORT).show();
                                                    textViewProgressOne.setText("");
                                                    progressBarOne.setProgress(0);
                                                    downloadIdOne = 0;
                                                    buttonCancelOne.setEnabled(false);
                                                    progressBarOne.setIndeterminate(false);
                                                    dialog_download.dismiss();
                                                }
                                            }
                            );
                }

                // Set only on the fresh-download branch; it cancels by the stored id, which fires
                // the cancel listener's reset, and closes the dialog.
                buttonCancelOne.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PRDownloader.cancel(downloadIdOne);
                                dialog_download.dismiss();
                            }
                        });
            }

        }

    }

    /*
     * news_details
     * */
    private void news_details_api() {
        // Every body carries first_key. A logged-in user adds the stored key, user id, login flag
        // and language; a guest sends empty key and id, "0" and "1". The object is created first,
        // so a put failure still sends a non-null body.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("news_id", news_id);
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                jsonObject.put("news_id", news_id);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("lang", "1");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // POSTs to Base_Url + "getNewsDetails". Status "1" fills the screen, "400" sends the user
        // to login, and any other status shows the server's message.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, getResources().getString(R.string.Base_Url) + "getNewsDetails", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                JSONArray features = jsonObject.getJSONArray("features");
                                JSONArray details = jsonObject.getJSONArray("details");
                                // Only the first element of "details" is read; title, image, text,
                                // date and tags all come from it.
                                JSONObject jsonObject1 = details.getJSONObject(0);
                                // Cleared before filling, so a second successful reply does not
                                // duplicate related rows.
                                features_list.clear();

                                // Stored for the download click handler, and the icon is chosen
                                // from the same value.
                                is_download = jsonObject.getString("is_download");
                                if (jsonObject.getString("is_download").equalsIgnoreCase("1")) {
                                    btn_download.setImageResource(R.drawable.download_blue);
                                } else {
                                    btn_download.setImageResource(R.drawable.download);
                                }

                                // The favourite icon is set only for logged-in users; guests keep
                                // the layout's default drawable.
                                if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
// login
                                    if (jsonObject.getString("is_favourite").equalsIgnoreCase("1")) {
                                        btn_fav.setImageResource(R.drawable.like_selected);
                                        DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));
                                    } else {
                                        btn_fav.setImageResource(R.drawable.like);
                                        DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));
                                    }

                                }

                                String tags = jsonObject1.getString("news_tags");
                                if (!tags.isEmpty()) {
                                    // Strips all whitespace and then splits on commas, so "a, b
                                    // ,c" becomes [a, b, c]. An empty tags string leaves rv_tag
                                    // without an adapter.
                                    List<String> taglist = Arrays.asList(tags.replaceAll("\\s", "").split(","));
                                    rv_tag.setLayoutManager(new LinearLayoutManager(News_Details.this, LinearLayoutManager.HORIZONTAL, false));
                                    Adapter_tag adapter_tag = new Adapter_tag(News_Details.this, taglist);
                                    rv_tag.setAdapter(adapter_tag);
                                }

                                image_url = jsonObject1.getString("news_image_url");

                                // Uses a local file named news_id when one exists in dirPath;
                                // otherwise Picasso loads the remote URL.
                                if (check_already_stored_video(news_id)) {
                                    Picasso.with(getApplicationContext()).load(new File(dirPath + "/" + news_id)).into(news_image);

                                } else {
                                    Picasso.with(getApplicationContext()).load((jsonObject1.getString("news_image_url"))).into(news_image);

                                }

                                news_title = (jsonObject1.getString("news_title"));
                                new_image_url = jsonObject1.getString("news_image_url");
                                tv_new_title.setText(jsonObject1.getString("news_title"));
                                tv_new_details.setText(jsonObject1.getString("news_description"));
                                // Shows the date converted by convertUTCTime, then the server's
                                // "time_ago" in parentheses, then "By" and the author.
                                tv_news_date.setText(convertUTCTime(jsonObject1.getString("news_add_time")) + " (" + jsonObject1.getString("time_ago") + ")" + " By " + jsonObject1.getString("news_add_by"));

                                // The related list is filled only when features is non-empty;
                                // the content is shown and the spinner hidden either way.
                                if (features.length() > 0) {


                                    for (int i = 0; i < features.length(); i++) {
                                        JSONObject v = features.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        hashMap.put("news_id", v.getString("news_id"));
                                        hashMap.put("cat_id", v.getString("cat_id"));
                                        hashMap.put("news_title", v.getString("news_title"));
                                        hashMap.put("news_description", v.getString("news_description"));
                                        hashMap.put("news_type", v.getString("news_type"));
                                        hashMap.put("news_tags", v.getString("news_tags"));
                                        hashMap.put("news_is_breaking", v.getString("news_is_breaking"));
                                        hashMap.put("news_image_url", v.getString("news_image_url"));
                                        hashMap.put("news_video_url", v.getString("news_video_url"));
                                        hashMap.put("news_is_video_series", v.getString("news_is_video_series"));
                                        hashMap.put("news_video_parent_id", v.getString("news_video_parent_id"));
                                        hashMap.put("news_video_length", v.getString("news_video_length"));
                                        hashMap.put("news_is_paid", v.getString("news_is_paid"));
                                        hashMap.put("news_status", v.getString("news_status"));
                                        hashMap.put("news_add_by", v.getString("news_add_by"));
                                        // Only the add time of each related row is reformatted;
                                        // all other fields are stored as raw strings.
                                        hashMap.put("news_add_time", convertUTCTime(v.getString("news_add_time")));
                                        hashMap.put("news_last_update_time", v.getString("news_last_update_time"));
                                        hashMap.put("news_views_count", v.getString("news_views_count"));
                                        hashMap.put("news_top_stories", v.getString("news_top_stories"));
                                        hashMap.put("is_favourite", v.getString("is_favourite"));
                                        hashMap.put("cat_title", v.getString("cat_title"));
                                        hashMap.put("time_ago", v.getString("time_ago"));
                                        features_list.add(hashMap);
                                    }
                                    Adapter_fea_contct_list adapter_features = new Adapter_fea_contct_list(News_Details.this, features_list);
                                    rv_featur_and_contact_list.setAdapter(adapter_features);
                                }
                                // Shows the content only after every view is filled, then swaps
                                // out the spinner.
                                sv_main.setVisibility(View.VISIBLE);
                                ll_progress.setVisibility(View.GONE);
                                // The view count is sent only after a successful load and only
                                // while online.
                                if (InternetConnection.checkConnection(getApplicationContext())) {
                                    view_news_api(news_id);
                                }

                            } else if (response.getString("status").equalsIgnoreCase("400")) {

                                PreferenceUtil.returnLogin(News_Details.this);

                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the spinner and shows the no-internet toast for any Volley error,
                // including timeouts and server errors.
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt waits up to 20000 ms. retry rethrows the error, so Volley makes no second
        // attempt, and the retry count returned above only affects what is reported.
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
        // A new RequestQueue is created for every call rather than shared across requests.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /*
     *
     * favourite
     * */

    private void fav_api(final String news_id) {
        // Body holds the stored key, user id, news id and language; there is no guest path,
        // because the click handler calls this only when logged in.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject1 = response.getJSONObject("data");

                                // for the favorite.
                                if (flag == 1 || flag == 2 || flag == 3 || flag == 4) {


                                    AllNews.details_change(position, jsonObject1.getString("is_favourite"), flag);

                                    if (flag == 4) {
                                        // Only flag 4 also sets AllNews.resumefor_firstnews to 1.
                                        AllNews.resumefor_firstnews = 1;
                                    }

                                } else if (flag == 5) {

                                    Video_series.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for video series
                                } else if (flag == 6) {


                                    Tranding_News.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for trending news
                                } else if (flag == 7 || flag == 8) {

                                    TopStroies.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for top stories
                                } else if (flag == 9) {

                                    MyFavourite.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for my favorite
                                }
                                else if (flag == 10) {

                                    Category_Details.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for the category
                                } else if (flag == 11) {


                                    SearchActivity.details_change(position, jsonObject1.getString("is_favourite"), flag);
                                    // for searching
                                }
                                // The icon follows the server's value, not a local toggle, so it
                                // matches whatever state the server stored.
                                if (jsonObject1.getString("is_favourite").equalsIgnoreCase("1")) {
                                    btn_fav.setImageResource(R.drawable.like_selected);

                                } else {
                                    btn_fav.setImageResource(R.drawable.like);

                                }

                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                PreferenceUtil.returnLogin(News_Details.this);
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /*
     *
     * view_news for increase the number of views in the news
     * */

    private void view_news_api(String news_id) {
        // Sends first_key and news_id without user fields; the reply and any error are both
        // ignored.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            jsonObject.put("news_id", news_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, getResources().getString(R.string.Base_Url) + "viewNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /*
     *
     * download_news marks the news as downloaded for the user
     * */

    private void download_news_api(String news_id) {
        // Called only after a download completes. A status "1" reply sets the icon and is_download
        // from the server's "is_download", "400" sends the user to login, and any other status or
        // error is silent.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, getResources().getString(R.string.Base_Url) + "downloadNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONObject jsonObject1 = response.getJSONObject("data");


                                if (jsonObject1.getString("is_download").equalsIgnoreCase("1")) {
                                    btn_download.setImageResource(R.drawable.download_blue);
                                    // is_download changes here only to "1"; later download taps
                                    // then show the already-downloaded toast.
                                    is_download = "1";

                                } else {
                                    btn_download.setImageResource(R.drawable.download);

                                }
                                // The completion toast appears for any status "1" reply, whichever
                                // icon was chosen above.
                                Toast.makeText(News_Details.this, getString(R.string.download_colmplete), Toast.LENGTH_SHORT).show();

                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                PreferenceUtil.returnLogin(News_Details.this);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /**
     * Lists dirPath and compares each name to the id, ignoring case. It returns false when the
     * folder is missing or unreadable (listFiles returns null) or empty.
     */
    private boolean check_already_stored_video(String id) {

        File folder = new File(dirPath);
        if (folder.listFiles() != null && folder.listFiles().length > 0) {
            File[] list_files = folder.listFiles();
            for (int i = 0; i < list_files.length; i++) {

                if (list_files[i].getName().equalsIgnoreCase(id)) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and formats it as full month name, two-digit day, comma, year,
     * for example "March 05,2024". Both formatters use the device's default time zone and locale,
     * so the instant is not shifted between zones. A string that fails to parse yields "Not
     * applicable".
     */
    public static String convertUTCTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = "Not applicable";
        try {
            Date value = sdf.parse(date);


            SimpleDateFormat dt = new SimpleDateFormat("MMMM dd,yyyy");
            formattedDate = dt.format(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Builds a new full-screen dialog on each call and resets the tap guard. This dialog does not
     * call setCancelable(false), so unlike the download dialog it can be dismissed normally.
     */
    public void dialog_signup_login1() {
        flag_signup_login = 0;
        dialog_signup_login = new Dialog(this, R.style.full_screen_dialog);
        dialog_signup_login.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_signup_login.setContentView(R.layout.dialog_video_details);
        dialog_signup_login.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog_signup_login.show();


        btn_signup = (Button) dialog_signup_login.findViewById(R.id.btn_signup);
        btn_login = (Button) dialog_signup_login.findViewById(R.id.btn_login);


        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap sets the guard, marks PreferenceUtil.login_opened_in_app as 1,
                // closes the dialog and opens Login; later taps on the same dialog do nothing.
                if (flag_signup_login == 0) {
                    flag_signup_login = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    Intent intent = new Intent(activity, Login.class);
                    activity.startActivity(intent);
                }


            }
        });

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same guarded sequence as the login button, but opens Signup; both buttons share
                // one guard, so only one of them can act per dialog.
                if (flag_signup_login == 0) {
                    flag_signup_login = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    Intent intent = new Intent(activity, Signup.class);
                    activity.startActivity(intent);
                }


            }
        });
    }


}
