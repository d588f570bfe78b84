/*
 * Shows one video news item and lets the user act on it: it fetches the item's details from the
 * server, plays the video from a saved file when one exists or else from its URL, and offers
 * favourite, download and share. onCreate reads the extras and calls init, which wires the buttons
 * and starts news_details_api. On success that call fills the views, sets the video path, lists
 * related items, starts playback through a simulated play tap and reports a view. Response and
 * download callbacks write is_download, video_url, news_title and downloadIdOne, which the click
 * handlers later read, so downloading needs a details response first. Favourite results go back to
 * the list screen chosen by the flag extra.
 */
package com.app.tbc.Home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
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

import tcking.github.com.giraffeplayer2.DefaultMediaController;
import tcking.github.com.giraffeplayer2.PlayerManager;
import tcking.github.com.giraffeplayer2.VideoView;

/**
 * Activity for one video news item, opened with extras news_id, position and flag; one news_id
 * drives the details request, the favourite, view and download calls, and the downloaded file's
 * name.
 */
public class Video_details extends AppCompatActivity {
    /**
     * btn_down and btn_back both lead to onBackPressed; btn_download and btn_fav change their
     * icons from server responses.
     */
    private ImageView btn_back, btn_download, news_image, btn_fav, btn_share, btn_play, btn_down;
    private TextView tv_new_title, tv_news_date;
    private RecyclerView rv_video_details_list, rv_tag;
    private LinearLayout ll_progress;
    private RelativeLayout video_view1;
    /**
     * Item id taken from the launching intent; it is sent in every request and also used as the
     * download file name inside dirPath.
     */
    private String news_id;
    private ScrollView sv_main;
    /**
     * Related items from the details response, one map per item with string values; the list is
     * cleared before each refill and handed to Adapter_fea_contct_list.
     */
    private ArrayList<HashMap<String, String>> features_list = new ArrayList<HashMap<String, String>>();
    /**
     * Static reference to the latest instance, used only to start Login or Signup from the dialog
     * buttons.
     */
    private static Activity activity;
    private View view;
    /**
     * position is the row index in the opening list and flag picks which list screen gets the new
     * favourite state in fav_api; both stay 0 when the intent has no extras.
     */
    private int position = 0, flag = 0;
    /**
     * video_url stays empty until a details response arrives, so a download started earlier has no
     * source; dirPath is the folder where downloads are written and looked up.
     */
    private String video_url = "", dirPath = "";
    private VideoView video_view;
    /**
     * Both dialogs are rebuilt on each opening and kept in these fields so their callbacks can
     * dismiss them.
     */
    private Dialog dialog_signup_login, dialog_download;
    private Button btn_signup, btn_login;
    /**
     * Set to 1 while the download dialog is open and back to 0 on completion or error; while it is
     * 1, onResume and each progress update pause the player so video does not play under the
     * dialog.
     */
    private int flag_dialog_download = 0;
    /**
     * Id returned by PRDownloader for the current download; it is passed to getStatus, pause,
     * resume and cancel, and reset to 0 after a cancel or an error.
     */
    int downloadIdOne;
    /**
     * is_download holds the server's "0" or "1" and decides whether the download button starts a
     * download or only shows a toast; news_title feeds the share text.
     */
    private String is_download = "0", news_title = "", new_image_url = "";

    /**
     * dirPath is resolved before init so it is already set when the details response is parsed and
     * when a download is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        activity = this;
        dirPath = Utils.getRootDirPath(getApplicationContext());

        // Without extras, news_id stays null and position and flag stay 0, so no favourite change
        // is passed back to a list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            news_id = bundle.getString("news_id");
            position = bundle.getInt("position");
            flag = bundle.getInt("flag");
        }
        // init also starts the details request, so the download button visibility below is set
        // while that request is still running.
        init();
        // PreferenceUtil.download_icon is a shared static switch; a value of 1 hides the download
        // button here, and onBackPressed sets it back to 0.
        if (PreferenceUtil.download_icon == 1) {
            btn_download.setVisibility(View.INVISIBLE);
        } else {
            btn_download.setVisibility(View.VISIBLE);
        }



    }

    /**
     * Binds the views, attaches every click listener, then either starts the details request or,
     * when offline, shows a toast and keeps the progress layout up with no retry.
     */
    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_down = (ImageView) findViewById(R.id.btn_down);
        news_image = (ImageView) findViewById(R.id.news_image);
        tv_new_title = (TextView) findViewById(R.id.tv_new_title);
        tv_news_date = (TextView) findViewById(R.id.tv_news_date);
        btn_fav = (ImageView) findViewById(R.id.btn_fav);
        btn_download = (ImageView) findViewById(R.id.btn_download);
        btn_share = (ImageView) findViewById(R.id.btn_share);
        btn_play = (ImageView) findViewById(R.id.btn_play);
        rv_tag = (RecyclerView) findViewById(R.id.rv_tag);
        sv_main = (ScrollView) findViewById(R.id.sv_main);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        video_view = (VideoView) findViewById(R.id.video_view);
        video_view1 = (RelativeLayout) findViewById(R.id.video_view1);

        // Hides the overlay layout and starts the player; the details response triggers this
        // listener through performClick, so playback starts as soon as the details load.
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // video_view1 covers the player until the first play; once it is gone, nothing in
                // this code shows it again.
                video_view1.setVisibility(View.GONE);
                video_view.getPlayer().aspectRatio(3);
                DefaultMediaController.hidelive();
                video_view.setBackgroundColor(getResources().getColor(R.color.blue));
                video_view.getPlayer().start();


            }
        });

        // Download requires a logged-in user and a connection; when offline nothing happens and no
        // message is shown.
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // is_download comes from the details response and becomes "1" after downloadNews
                // confirms, so a second tap only shows the "already downloaded" toast.
                if (is_download.equalsIgnoreCase("0")) {
                    // Logins are detected by the stored "is_login" string equal to "1"; any other
                    // value, including a missing key read as "", counts as logged out.
                    if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                        if (InternetConnection.checkConnection(getApplicationContext())) {
                            dialog_download();
                            // The player is paused after the dialog opens; onResume and the
                            // progress callback keep it paused while flag_dialog_download is 1.
                            video_view.getPlayer().pause();
                        }
                    } else {
                        dialog_signup_login1();
                    }


                } else {
                    Toast.makeText(Video_details.this, getString(R.string.already_downloadd), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only logged-in users with a connection reach fav_api; the server's reply sets the new
        // state, so this tap does not change the icon itself.
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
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

        // Builds a plain-text share message from the loaded title, a web link that carries news_id
        // and a store link built from this app's package name, then lets the user pick a target
        // app.
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // news_title is empty until the details response arrives, so sharing before that
                // sends a message with no title.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "\nRead " + news_title + " on NewsHub app Android Play Store\n" + "http://newshub.example/app/normal_v.php?news_id=" + news_id + "\n" + "Click below link to download App" + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share via"));


            }
        });

        btn_back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
        btn_down.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

        // Related items scroll sideways; the adapter is attached only after a successful details
        // response.
        rv_video_details_list = findViewById(R.id.rv_video_details_list);
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_video_details_list.setLayoutManager(horizontalLayoutManagaer);
        // The scroll view is hidden in both branches; only a successful details response makes it
        // visible and hides the progress layout.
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

    /**
     * Forwards configuration changes to the player library's shared manager so it can adjust the
     * player it manages.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlayerManager.getInstance().onConfigurationChanged(newConfig);

    }

    /**
     * The player manager may consume the back press first; only when it returns false is the
     * download_icon switch cleared and the activity finished.
     */
    @Override
    public void onBackPressed() {
        if (!PlayerManager.getInstance().onBackPressed()) {
            // Clearing download_icon means the next video screen opened shows its download button
            // unless the switch is set to 1 again.
            if (PreferenceUtil.download_icon == 1) {
                PreferenceUtil.download_icon = 0;
            }
            super.onBackPressed();
        }
    }

    /**
     * Reports the screen name for analytics, then pauses the player again if the download dialog
     * is still open, since returning to the activity could otherwise resume playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("VideoDetails Screen");
        if (flag_dialog_download == 1) {
            video_view.getPlayer().pause();
        }
    }

    /**
     * Opens a full-screen, non-cancelable progress dialog, then uses the PRDownloader status of
     * downloadIdOne to decide between pausing, resuming or starting a download.
     */
    public void dialog_download() {
        dialog_download = new Dialog(Video_details.this, R.style.full_screen_dialog);
        // Not cancelable, so the dialog closes only through its cancel button, completion or an
        // error.
        dialog_download.setCancelable(false);
        dialog_download.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_download.setContentView(R.layout.dialoge_download);
        dialog_download.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        dialog_download.show();
        // Set before any branch returns, so the player stays paused on resume even when this call
        // only pauses or resumes an existing download.
        flag_dialog_download = 1;
        final Button buttonCancelOne = (Button) dialog_download.findViewById(R.id.buttonCancelOne);
        final ProgressBar progressBarOne = (ProgressBar) dialog_download.findViewById(R.id.progressBarOne);
        final TextView textViewProgressOne = (TextView) dialog_download.findViewById(R.id.textViewProgressOne);
        // A running download is paused, a paused one resumed, otherwise a new one is started
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne);
            return;
        } else {

            // The bar spins with a blue tint until the first start or progress callback turns off
            // indeterminate mode.
            progressBarOne.setIndeterminate(true);
            progressBarOne.getIndeterminateDrawable()
                    .setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
                PRDownloader.resume(downloadIdOne);
                return;
            } else {
                // The file is saved in dirPath under the name news_id, which is exactly what
                // check_already_stored_video and the details response look for on later visits.
                if (dirPath != null) {
                    downloadIdOne = PRDownloader.download(video_url, dirPath, news_id).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
                        @Override
                        public void onStartOrResume() {
                            // Enables cancel only once the library reports the download has really
                            // started or resumed.
                            progressBarOne.setIndeterminate(false);
                            buttonCancelOne.setEnabled(true);
                        }
                    }).setOnPauseListener(new OnPauseListener() {
                        @Override
                        public void onPause() {
                        }
                    }).setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel() {
                            // Resets the dialog's views after a cancel and clears the stored id.
                            buttonCancelOne.setEnabled(false);
                            progressBarOne.setProgress(0);
                            textViewProgressOne.setText("");
                            // With the id cleared, the next status check in this method uses 0
                            // instead of the cancelled download's id.
                            downloadIdOne = 0;
                            progressBarOne.setIndeterminate(false);
                        }
                    }).setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Progress events keep the player paused for as long as the dialog
                            // flag is set.
                            if (flag_dialog_download == 1) {
                                video_view.getPlayer().pause();
                            }
                            // Integer arithmetic truncates: 2,500,000 of 10,000,000 bytes gives
                            // 250,000,000 / 10,000,000 = 25 percent; multiplying before dividing
                            // keeps the fraction from rounding to 0.
                            long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                            progressBarOne.setProgress((int) progressPercent);
                            textViewProgressOne.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                            progressBarOne.setIndeterminate(false);
                        }
                    }).

                            start(new OnDownloadListener() {
                                // On success the dialog closes, playback resumes and the flag is
                                // cleared; the server is then told about the download so
                                // is_download and the icon update.
                                @Override
                                public void onDownloadComplete() {
                                    buttonCancelOne.setEnabled(false);
                                    dialog_download.dismiss();
                                    video_view.getPlayer().start();
                                    flag_dialog_download = 0;
                                    // When offline the file is still saved, but downloadNews is
                                    // not called, so is_download stays "0" until a later details
                                    // response reports otherwise.
                                    if (InternetConnection.checkConnection(getApplicationContext())) {
                                        download_news_api(news_id);
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.some_error_occurred_download), Toast.LENGTH_SHORT).show();
                                    textViewProgressOne.setText("");
                                    progressBarOne.setProgress(0);
                                    downloadIdOne = 0;
                                    buttonCancelOne.setEnabled(false);
                                    progressBarOne.setIndeterminate(false);
                                    dialog_download.dismiss();
                                    video_view.getPlayer().start();
                                    flag_dialog_download = 0;
                                }
                            });

                }
                // Cancel closes the dialog and restarts playback; the library's cancel listener
                // registered above resets the progress views and the id.
                buttonCancelOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PRDownloader.cancel(downloadIdOne);
                        dialog_download.dismiss();
                        video_view.getPlayer().start();
                    }
                });
            }
        }
    }

    /**
     * Loads the item details: logged-in users send their stored key, user id and language, guests
     * send empty credentials with is_login "0" and lang "1"; the reply fills the screen.
     */
    private void news_details_api() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            // Both branches send the same keys so the server always gets one request shape; only
            // the values differ.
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
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // POST to Base_Url plus "getNewsDetails"; status "1" fills the screen, "400" sends the
        // user back to login through PreferenceUtil.returnLogin, and any other status shows the
        // server's message.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "getNewsDetails", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing key throws JSONException, which is only printed, so the progress
                    // layout stays shown and the content never appears.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray features = data.getJSONArray("features");
                        JSONObject detail = data.getJSONArray("details").getJSONObject(0);


                        // Cleared before refilling so a repeated response does not duplicate the
                        // related items.
                        features_list.clear();
                        // Stored for the download button check; the icon is blue when the server
                        // says the user already downloaded this item.
                        is_download = data.getString("is_download");
                        if(data.getString("is_download").equalsIgnoreCase("1")){
                            btn_download.setImageResource(R.drawable.download_blue);
                        }else{
                            btn_download.setImageResource(R.drawable.download);
                        }
                        // The favourite icon is set only for logged-in users, and both states get
                        // the same gray tint.
                        if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {

                            if (data.getString("is_favourite").equalsIgnoreCase("1")) {
                                btn_fav.setImageResource(R.drawable.like_selected);
                                DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));
                            } else {
                                btn_fav.setImageResource(R.drawable.like);
                                DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));
                            }
                        }

                        // Tags arrive as one comma-separated string; an empty string leaves the
                        // tag list without an adapter.
                        String tags = detail.getString("news_tags");
                        if (!tags.isEmpty()) {
                            // All whitespace is removed before splitting, so "news, New York"
                            // becomes the two tags "news" and "NewYork".
                            List<String> taglist = Arrays.asList(tags.replaceAll("\\s", "").split(","));
                            rv_tag.setLayoutManager(new LinearLayoutManager(Video_details.this, LinearLayoutManager.HORIZONTAL, false));
                            Adapter_tag adapter_tag = new Adapter_tag(Video_details.this, taglist);
                            rv_tag.setAdapter(adapter_tag);
                        }

                        // Title and image URL are kept in fields because the share text and later
                        // code read them after this callback.
                        news_title = detail.getString("news_title");
                        new_image_url = detail.getString("news_image_url");
                        Picasso.with(getApplicationContext()).load(detail.getString("news_image_url")).into(news_image);
                        tv_new_title.setText(detail.getString("news_title"));

                        // The date line joins the formatted add time, the server's relative time
                        // in parentheses and the author after "By".
                        tv_news_date.setText(convertUTCTime(detail.getString("news_add_time")) + " (" + detail.getString("time_ago") + ") By " + detail.getString("news_add_by"));

                        // video_url is what a later download fetches, even when playback below
                        // uses the local copy.
                        video_url = detail.getString("news_video_url");

                        // A file named after news_id in dirPath means an earlier download
                        // finished, so the player reads that file instead of streaming.
                        if (check_already_stored_video(news_id) == true) {
                          video_view.setVideoPath(dirPath + "/" + news_id);
                        } else {
                             video_view.setVideoPath(detail.getString("news_video_url"));
                        }



                        // Copies each related item field by field as strings; any field missing
                        // from one item aborts the whole parse through the JSONException handler.
                        for (int i = 0; i < features.length(); i++) {
                            JSONObject feature = features.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("news_id", feature.getString("news_id"));
                            map.put("cat_id", feature.getString("cat_id"));
                            map.put("news_title", feature.getString("news_title"));
                            map.put("news_description", feature.getString("news_description"));
                            map.put("news_type", feature.getString("news_type"));
                            map.put("news_tags", feature.getString("news_tags"));
                            map.put("news_is_breaking", feature.getString("news_is_breaking"));
                            map.put("news_image_url", feature.getString("news_image_url"));
                            map.put("news_video_url", feature.getString("news_video_url"));
                            map.put("news_is_video_series", feature.getString("news_is_video_series"));
                            map.put("news_video_parent_id", feature.getString("news_video_parent_id"));
                            map.put("news_video_length", feature.getString("news_video_length"));
                            map.put("news_is_paid", feature.getString("news_is_paid"));
                            map.put("news_status", feature.getString("news_status"));
                            map.put("news_add_by", feature.getString("news_add_by"));
                            // Only the add time is reformatted through convertUTCTime; the last
                            // update time is stored as the server sent it.
                            map.put("news_add_time", convertUTCTime(feature.getString("news_add_time")));
                            map.put("news_last_update_time", feature.getString("news_last_update_time"));
                            map.put("news_views_count", feature.getString("news_views_count"));
                            map.put("news_top_stories", feature.getString("news_top_stories"));
                            map.put("is_favourite", feature.getString("is_favourite"));
                            map.put("cat_title", feature.getString("cat_title"));
                            map.put("time_ago", feature.getString("time_ago"));
                            features_list.add(map);
                        }
                        // A new adapter is built on each response over the same features_list
                        // instance.
                        Adapter_fea_contct_list adapter_features = new Adapter_fea_contct_list(Video_details.this, features_list);
                        rv_video_details_list.setAdapter(adapter_features);
                        sv_main.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                        // Simulates a play tap so the overlay hides and playback starts once the
                        // video path is set.
                        btn_play.performClick();


                        // The view is reported only after a successful load; its reply and errors
                        // are ignored.
                        if (InternetConnection.checkConnection(getApplicationContext())) {
                            view_news_api(news_id);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(Video_details.this);
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On a network or timeout error the progress layout hides but the content stays
            // hidden, leaving a blank screen with a toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Sends no extra headers; all credentials travel in the JSON body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // A 20-second timeout per attempt; retry rethrows the error, so Volley does not retry and
        // the first failure goes straight to the error listener.
        request.setRetryPolicy(
                new RetryPolicy() {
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
        // Each call builds its own request queue with Volley.newRequestQueue instead of sharing
        // one.
        RequestQueue requestQueue = Volley.newRequestQueue(Video_details.this);
        requestQueue.add(request);
    }


    /**
     * Toggles the favourite on the server for the logged-in user and applies the returned state to
     * the icon and to the list that opened this screen.
     */
    private void fav_api(String news_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
            jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server decides the new state and returns it as data.is_favourite; this code does not
        // flip the icon itself.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");

                        // Tell the list screen that opened this one about the new favourite state
                        if (flag == 1 || flag == 2 || flag == 3 || flag == 4) {
                            AllNews.details_change(position, data.getString("is_favourite"), flag);
                            if (flag == 4) {
                                AllNews.resumefor_firstnews = 1;
                            }
                        } else if (flag == 5) {
                            Video_series.details_change(position, data.getString("is_favourite"), flag);
                        } else if (flag == 6) {
                            Tranding_News.details_change(position, data.getString("is_favourite"), flag);
                        } else if (flag == 7 || flag == 8) {
                            TopStroies.details_change(position, data.getString("is_favourite"), flag);
                        } else if (flag == 9) {
                            MyFavourite.details_change(position, data.getString("is_favourite"), flag);
                        } else if (flag == 10) {
                            Category_Details.details_change(position, data.getString("is_favourite"), flag);
                        } else if (flag == 11) {
                            SearchActivity.details_change(position, data.getString("is_favourite"), flag);
                        }
                        // Unlike the details response, no tint is applied here, so the icon keeps
                        // whatever tint its drawable already carries.
                        if (data.getString("is_favourite").equalsIgnoreCase("1")) {
                            btn_fav.setImageResource(R.drawable.like_selected);
                        } else {
                            btn_fav.setImageResource(R.drawable.like);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(Video_details.this);
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (
                        JSONException e) {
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
        request.setRetryPolicy(
                new RetryPolicy() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(Video_details.this);
        requestQueue.add(request);
    }

    /**
     * Reports one view of the item to "viewNews" with the static first_key and news_id; the reply
     * is ignored, so the count is best effort.
     */
    private void view_news_api(String news_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            jsonObject.put("news_id", news_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Empty listeners: success and failure are both silent for this call.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "viewNews", jsonObject, new Response.Listener<JSONObject>() {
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
        request.setRetryPolicy(
                new RetryPolicy() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(Video_details.this);
        requestQueue.add(request);
    }

    /**
     * Tells the server the user downloaded this item, so is_download can be set to "1" for later
     * visits and taps.
     */
    private void download_news_api(String news_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called only from onDownloadComplete, so the file is already in dirPath before the server
        // is told.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "downloadNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");

                        // Only a confirmed "1" sets is_download; otherwise the icon shows as not
                        // downloaded and the field keeps its value.
                        if (data.getString("is_download").equalsIgnoreCase("1")) {
                            btn_download.setImageResource(R.drawable.download_blue);
                            is_download = "1";

                        } else {
                            btn_download.setImageResource(R.drawable.download);

                        }
                        // The completion toast appears after the server reply even when
                        // data.is_download is not "1".
                        Toast.makeText(Video_details.this, getString(R.string.download_colmplete), Toast.LENGTH_SHORT).show();
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(Video_details.this);
                    }
                } catch (
                        JSONException e) {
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
        request.setRetryPolicy(
                new RetryPolicy() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(Video_details.this);
        requestQueue.add(request);
    }

    // Looks for a downloaded file named after the news id
    private boolean check_already_stored_video(String news_id) {
        // The match is case-insensitive and ignores extensions, since downloads are saved under
        // the bare news_id as file name.
        File dir = new File(dirPath);
        // listFiles returns null when dirPath does not exist or is not a directory, which counts
        // as not downloaded.
        if (dir.listFiles() != null) {
            File[] child = dir.listFiles();
            for (int i = 0; i < child.length; i++) {
                if (child[i].getName().equalsIgnoreCase(news_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reformats a server timestamp for display; parse and format both use the device's default
     * time zone, so the calendar date is not shifted despite the method name.
     */
    public static String convertUTCTime(String utcDateTimeStr) {
        // Input must match year-month-day then hours:minutes:seconds with dashes and colons.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Returned unchanged when parsing fails, so unparsable times show as "Not applicable".
        String utcTime = "Not applicable";
        try {
            Date myDate = timeFormat.parse(utcDateTimeStr);
            // Output is the full month name, a two-digit day, a comma with no space, then the
            // four-digit year.
            SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd,yyyy");
            utcTime = newFormat.format(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcTime;
    }


    /**
     * Opens the login/signup dialog. flag_signup_login is reset to 0 on each opening so that only
     * the first tap on either button starts a screen.
     */
    public void dialog_signup_login1() {
        flag_signup_login = 0;
        dialog_signup_login = new Dialog(Video_details.this, R.style.full_screen_dialog);
        dialog_signup_login.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_signup_login.setContentView(R.layout.dialog_video_details);
        dialog_signup_login.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        dialog_signup_login.show();
        btn_signup = (Button) dialog_signup_login.findViewById(R.id.btn_signup);
        btn_login = (Button) dialog_signup_login.findViewById(R.id.btn_login);
        // Both buttons set the same shared flag, so whichever is tapped first wins;
        // login_opened_in_app is set to 1 before the new screen starts.
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag_signup_login == 0) {
                    flag_signup_login = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Login.class));
                }
            }
        });
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag_signup_login == 0) {
                    flag_signup_login = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Signup.class));
                }
            }
        });
    }

    /**
     * Guard for the login dialog: 0 lets a button start Login or Signup, 1 ignores further taps
     * until dialog_signup_login1 opens the dialog again.
     */
    private int flag_signup_login = 0;
}
