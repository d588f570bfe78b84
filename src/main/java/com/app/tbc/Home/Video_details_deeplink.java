/*
 * Shows one news video opened from a deep link whose news_id query parameter names the item, then
 * loads its details and plays it. onCreate checks the link and the connection, and init wires the
 * buttons and calls news_details_api. That response fills the title, date, tags, related-items
 * list and video source, starts playback and reports a view. The download button runs
 * dialog_download, which saves the video into dirPath under the name news_id; on completion
 * download_news_api records it, and later loads find the file through check_already_stored_video
 * and play it locally. flag_dialog_download and flag_share carry state into onResume, so playback
 * stays paused during a download and restarts after sharing.
 */
package com.app.tbc.Home;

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
import android.view.ViewGroup;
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
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.DownloadUtil.Utils;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Signup;
import com.app.tbc.MainActivity;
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
import java.io.IOException;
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
 * The fields below are shared between the click listeners and the asynchronous Volley and download
 * callbacks, so each callback reads whatever the latest response or tap left in them.
 */
public class Video_details_deeplink extends AppCompatActivity {
    private ImageView btn_back, btn_down, news_image, btn_fav, btn_download, btn_share , btn_play;
    private TextView tv_new_title, tv_news_date;
    private RecyclerView rv_video_details_list, rv_tag;
    /**
     * Related items from the "features" array, one map per item keyed by the server's field names;
     * news_details_api clears it before refilling and hands it to Adapter_fea_contct_list.
     */
    private ArrayList<HashMap<String, String>> features_list = new ArrayList<>();
    private ScrollView sv_main;
    private int position = 0, flag = 0;
    private LinearLayout ll_progress;
    /**
     * news_id comes from the deep link and doubles as the download file name; video_url is empty
     * until the details response sets it; dirPath is the folder used both for saving and for the
     * local-copy lookup.
     */
    private String news_id, video_url = "",dirPath="";
    private Dialog dialog_download ;
    /**
     * 1 while the download dialog is up; onResume and the progress callback use it to keep the
     * player paused, and completion, error and the no-download branch set it back to 0.
     */
    private int flag_dialog_download = 0;
    /**
     * is_download is "1" once the server reports this item downloaded, and the download button
     * then only shows a toast; news_title feeds the share text.
     */
    private String is_download="0",news_title="", new_image_url="";
    private VideoView video_view;
    /**
     * Overlay over the player that the play button hides before playback starts.
     */
    private RelativeLayout video_view1;
    /**
     * Set to 1 when the share chooser opens, so onResume restarts playback once on return and
     * clears it.
     */
    private int flag_share=0;
    private View view;
    /**
     * PRDownloader id of the current download; set back to 0 on cancel or error so a later tap
     * starts a fresh download.
     */
    int downloadIdOne;
    /**
     * Guards the login/sign-up dialog so only its first button tap starts a screen.
     */
    private int flag_signup_login = 0;
    /**
     * Set in onCreate and used by the login/sign-up dialog to start screens.
     */
    private static Activity activity;
    private Button btn_signup, btn_login;
    private Dialog dialog_signup_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details_deeplink);
        // Must be set before the toasts below, which use it as their context.
        activity = this;
        // Resolved once here; both dialog_download and check_already_stored_video depend on this
        // same folder.
        dirPath = Utils.getRootDirPath(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null ){
            // Reads the news_id query parameter from the link, so a link ending in "?news_id=42"
            // gives "42".
            news_id = intent.getData().getQueryParameter("news_id");
            // A missing or empty id closes the activity before any view or request is set up.
            if(news_id==null || news_id.isEmpty()){
                Toast.makeText(activity,getString(R.string.url_unhandle), Toast.LENGTH_SHORT).show();
                finish();
            }else {
                // init runs only with a connection, because it sends the details request right
                // away; otherwise the activity closes.
                if (InternetConnection.checkConnection(getApplicationContext())){
                    init();
                }else {
                    Toast.makeText(activity,getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }else {
            // No intent at all is treated like an unusable link.
            Toast.makeText(activity,getString(R.string.url_unhandle), Toast.LENGTH_SHORT).show();
           finish();
        }

    }

    /**
     * Binds views and listeners and then starts the details request; onCreate calls it only once
     * news_id is known and a connection exists, and every view field used later is assigned here.
     */
    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_down = (ImageView) findViewById(R.id.btn_down);
        news_image = (ImageView) findViewById(R.id.news_image);
        tv_new_title = (TextView) findViewById(R.id.tv_new_title);
        tv_news_date = (TextView) findViewById(R.id.tv_news_date);
        btn_fav = (ImageView) findViewById(R.id.btn_fav);
        btn_download = (ImageView) findViewById(R.id.btn_download);
        btn_share=(ImageView) findViewById(R.id.btn_share);
        btn_play = (ImageView) findViewById(R.id.btn_play);
        rv_tag = (RecyclerView) findViewById(R.id.rv_tag);

        sv_main = (ScrollView) findViewById(R.id.sv_main);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        video_view=(VideoView) findViewById(R.id.video_view);
        video_view1=(RelativeLayout) findViewById(R.id.video_view1);

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hiding the overlay reveals the player surface; start plays whatever source
                // news_details_api set, which is why that response calls performClick only after
                // setVideoPath.
                video_view1.setVisibility(View.GONE);
                video_view.getPlayer().aspectRatio(3);
                DefaultMediaController.hidelive();
                video_view.setBackgroundColor(getResources().getColor(R.color.blue));
                video_view.getPlayer().start();

            }
        });
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An already-downloaded item only gets a toast. Otherwise the user must be logged
                // in and online; with no connection the tap does nothing.
                if (is_download.equalsIgnoreCase("0")){
                    if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                        if (InternetConnection.checkConnection(getApplicationContext())) {
                            dialog_download();
                            // Pauses after the dialog is shown; dialog_download has already set
                            // flag_dialog_download, which keeps onResume from restarting playback
                            // while the dialog is up.
                            video_view.getPlayer().pause();
                        }
                    } else {
                        dialog_signup_login1();
                    }

                }else {
                    Toast.makeText(Video_details_deeplink.this, getString(R.string.already_downloadd), Toast.LENGTH_SHORT).show();
                }


            }
        });
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favouriting needs the stored is_login flag to be "1" and a connection; guests
                // get the login/sign-up dialog instead.
                if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")){
                    if (InternetConnection.checkConnection(getApplicationContext())) {
                        fav_api(news_id);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    dialog_signup_login1();
                }

            }
        });
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing and setting flag_share lets onResume start the video again when the user
                // comes back from the chooser.
                video_view.getPlayer().pause();
                flag_share=1;



                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // Built from news_title and news_id, so before the details response arrives the
                // title part is empty.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\nRead "+news_title+" on Newsline app Android Play Store\nhttp://news.example/share/normal_v.php?news_id="+news_id+"\nClick below link to download App\n"+"https://play.google.com/store/apps/details?id="+getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both back buttons go through onBackPressed, so the player manager gets the first
                // chance to handle the press.
                onBackPressed();

            }
        });
        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });
        rv_video_details_list = (RecyclerView) findViewById(R.id.rv_video_details_list);
        // Related items scroll horizontally; the adapter is set only when the details response
        // arrives.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_video_details_list.setLayoutManager(horizontalLayoutManagaer);


        // The content stays hidden behind the spinner until the response arrives; with no
        // connection no request is sent and the spinner stays.
        if (InternetConnection.checkConnection(getApplicationContext())){
            sv_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            news_details_api();
        }else {
            sv_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the player manager, which this activity handles itself
        // instead of being recreated.
        PlayerManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Only when the player manager returns false does the screen open MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which brings an existing MainActivity forward and clears what
        // is above it, and then finishes.
        if (!PlayerManager.getInstance().onBackPressed()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view on every resume, including returns from share, login or the
        // download dialog.
        BaseApplication.getInstance().trackScreenView("VideoDetails Screen");
        // A download dialog in progress wins over a pending share return, so the player stays
        // paused until the download ends.
        if (flag_dialog_download==1){
            video_view.getPlayer().pause();
        }else {
            if (flag_share==1){
                video_view.getPlayer().start();
                flag_share=0;}


        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void dialog_download() {
        // A new full-screen dialog is built on each call; being non-cancelable, it closes only
        // through the Cancel button or the download callbacks.
        dialog_download= new Dialog(this, R.style.full_screen_dialog);
        dialog_download.setCancelable(false);
        dialog_download.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_download.setContentView(R.layout.dialoge_download);
        dialog_download.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_download.show();
        flag_dialog_download=1;
        Button buttonCancelOne = (Button) dialog_download.findViewById(R.id.buttonCancelOne);
        ProgressBar progressBarOne = (ProgressBar) dialog_download.findViewById(R.id.progressBarOne);
        TextView textViewProgressOne = (TextView) dialog_download.findViewById(R.id.textViewProgressOne);
        // A tap while the stored id is running only pauses that download and returns without
        // wiring the new dialog's views; the next tap reaches the PAUSED branch and resumes it.
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne);
            return;
        }else {
            progressBarOne.setIndeterminate(true);
            progressBarOne.getIndeterminateDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

            // A paused download continues under the same id instead of starting over.
            if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
                PRDownloader.resume(downloadIdOne);

            } else {

                // The file is written into dirPath under the name news_id, the same name
                // check_already_stored_video later looks for; isInDownloadDir makes sure that name
                // resolves inside dirPath.
                if (dirPath != null && isInDownloadDir(news_id)) {
                    downloadIdOne = PRDownloader.download(video_url, dirPath, news_id)
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                    // The bar stays indeterminate until the first bytes arrive,
                                    // then switches to showing a percentage.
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
                                    buttonCancelOne.setEnabled(false);
                                    progressBarOne.setProgress(0);
                                    textViewProgressOne.setText("");
                                    // Clearing the id keeps a later tap from matching the
                                    // cancelled download's status.
                                    downloadIdOne = 0;
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(Progress progress) {
                                    // Re-pauses the player on each progress tick while the dialog
                                    // is up.
                                    if (flag_dialog_download == 1) {
                                        video_view.getPlayer().pause();
                                    }

                                    // Multiplies before dividing in long arithmetic: 2,500,000 of
                                    // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25,
                                    // whereas dividing first would give 0 for any partial
                                    // download.
                                    long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                    progressBarOne.setProgress((int) progressPercent);
                                    textViewProgressOne.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    buttonCancelOne.setEnabled(false);
                                    // Closes the dialog and resumes playback before reporting the
                                    // download, so the UI does not wait on the server.
                                    dialog_download.dismiss();
                                    video_view.getPlayer().start();
                                    flag_dialog_download = 0;

                                    if (InternetConnection.checkConnection(getApplicationContext())) {
                                        // Reports the download only when online; download_news_api
                                        // then turns the icon blue and sets is_download to "1".
                                        download_news_api(news_id);
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    // Resets the same state as a cancel, then closes the dialog
                                    // and resumes playback.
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

                } else if (dirPath != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.some_error_occurred_download), Toast.LENGTH_SHORT).show();
                    dialog_download.dismiss();
                    video_view.getPlayer().start();
                    flag_dialog_download = 0;
                }
                // Cancels the stored id; the cancel listener above resets the bar, text and id.
                buttonCancelOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PRDownloader.cancel(downloadIdOne);
                        dialog_download.dismiss();
                        video_view.getPlayer().start();
                    }
                });
            }
        }
    }

    /**
     * Posts news_id to getNewsDetails and, on status "1", fills every part of the screen, picks a
     * local or streamed video source, starts playback and calls view_news_api.
     */
    private void news_details_api() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            // Logged-in users send their stored key, user id and language; guests send empty
            // credentials, is_login "0" and lang "1".
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")){
                jsonObject.put("news_id", news_id);
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            }else {
                jsonObject.put("news_id", news_id);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("lang", "1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getNewsDetails", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status "1" fills the screen. "400" goes through PreferenceUtil.returnLogin.
                    // Any other status shows the server message. A network error hides the
                    // spinner and shows the no-connection message.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonObject1 = response.getJSONObject("data");
                        JSONArray features = jsonObject1.getJSONArray("features");
                        // Only the first element of "details" is used for the main item.
                        JSONObject jsonObject3 = jsonObject1.getJSONArray("details").getJSONObject(0);
                        // Cleared first so a repeat response replaces the related list instead of
                        // appending to it.
                        features_list.clear();
                        // Stored so the download button can refuse a second download.
                        is_download = jsonObject1.getString("is_download");
                        if (jsonObject1.getString("is_download").equalsIgnoreCase("1")) {
                            btn_download.setImageResource(R.drawable.download_blue);

                        } else {
                            btn_download.setImageResource(R.drawable.download);
                        }
                        // The favourite icon is updated only for logged-in users, so guests keep
                        // the layout's default icon.
                        if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")){
                            if (jsonObject1.getString("is_favourite").equalsIgnoreCase("1")) {
                                btn_fav.setImageResource(R.drawable.like_selected);
                                DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));

                            } else {
                                btn_fav.setImageResource(R.drawable.like);
                                DrawableCompat.setTint(btn_fav.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.gray_33));
                            }
                        }
                        String tags = jsonObject3.getString("news_tags");
                        if (!tags.isEmpty()) {
                            // Strips all whitespace and then splits on commas, so "a, b ,c"
                            // becomes ["a","b","c"]; an empty string leaves the tag list without
                            // an adapter.
                            List<String> taglist = Arrays.asList(tags.replaceAll("\\s", "").split(","));
                            rv_tag.setLayoutManager(new LinearLayoutManager(Video_details_deeplink.this, LinearLayoutManager.HORIZONTAL, false));
                            Adapter_tag adapter_tag = new Adapter_tag(Video_details_deeplink.this, taglist);
                            rv_tag.setAdapter(adapter_tag);
                        }
                        news_title = jsonObject3.getString("news_title");
                        new_image_url=jsonObject3.getString("news_image_url");
                        Picasso.with(getApplicationContext()).load(jsonObject3.getString("news_image_url")).into(news_image);

                        tv_new_title.setText(jsonObject3.getString("news_title"));
                        // Shows the formatted date, the server's time_ago in parentheses, then
                        // "By" and the author.
                        tv_news_date.setText(convertUTCTime(jsonObject3.getString("news_add_time")) + " (" + jsonObject3.getString("time_ago") + ") By " + jsonObject3.getString("news_add_by"));

                        // Kept as the download source even when a local copy is what plays.
                        video_url=jsonObject3.getString("news_video_url");
                        // Play the downloaded copy when one exists, otherwise stream it
                        if (check_already_stored_video(news_id)){
                            video_view.setVideoPath(dirPath + "/" + news_id);
                        }else {
                            video_view.setVideoPath(jsonObject3.getString("news_video_url"));
                        }



                        // One map per related item; any missing key throws JSONException, which
                        // lands in the catch below.
                        for (int i = 0; i < features.length(); i++) {
                            JSONObject jsonObject2 = features.getJSONObject(i);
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
                            // Only the add time is reformatted through convertUTCTime; the other
                            // values are stored as the server sent them.
                            hashMap.put("news_add_time", convertUTCTime(jsonObject2.getString("news_add_time")));
                            hashMap.put("news_last_update_time", jsonObject2.getString("news_last_update_time"));
                            hashMap.put("news_views_count", jsonObject2.getString("news_views_count"));
                            hashMap.put("news_top_stories", jsonObject2.getString("news_top_stories"));
                            hashMap.put("is_favourite", jsonObject2.getString("is_favourite"));
                            hashMap.put("cat_title", jsonObject2.getString("cat_title"));
                            hashMap.put("time_ago", jsonObject2.getString("time_ago"));
                            features_list.add(hashMap);
                        }

                        Adapter_fea_contct_list adapter_features = new Adapter_fea_contct_list(Video_details_deeplink.this, features_list);
                        rv_video_details_list.setAdapter(adapter_features);

                        // The content is shown only after the whole response has parsed, and
                        // performClick runs the play listener so playback starts without a tap.
                        sv_main.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                       btn_play.performClick();

                        if (InternetConnection.checkConnection(getApplicationContext())) {
                            // Reports the view only after a successful details load.
                            view_news_api(news_id);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // Status "400" hands the activity to PreferenceUtil.returnLogin.
                        PreferenceUtil.returnLogin(Video_details_deeplink.this);
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field ends up here, and the content stays hidden
                    // because sv_main is shown only after a full parse.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the spinner but leaves sv_main hidden as well, so the screen shows only
                // the toast.
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends no extra headers; everything goes in the JSON body.
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // 20-second timeout; retry rethrows the error, so the first timeout or failure goes
        // straight to the error listener with no second attempt.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        // A new request queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts the user's credentials and news_id to favouriteNews; the server's returned
     * is_favourite sets the icon, so each tap shows whatever state the server reports.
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
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonObject1 = response.getJSONObject("data");
                        if (jsonObject1.getString("is_favourite").equalsIgnoreCase("1")) {
                            btn_fav.setImageResource(R.drawable.like_selected);
                        } else {
                            btn_fav.setImageResource(R.drawable.like);
                        }
                    } else {
                        // Any status other than "1" shows the server's message and leaves the icon
                        // unchanged.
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
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reports a view to viewNews with only first_key and news_id, so it works for guests too; the
     * response and any error are ignored.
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
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "viewNews", jsonObject, new Response.Listener<JSONObject>() {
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
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Tells downloadNews that the user downloaded news_id; on status "1" it updates the icon and
     * shows the completion toast.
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
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "downloadNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonObject1 = response.getJSONObject("data");
                        // is_download changes only on "1"; other values reset the icon but leave
                        // the field as it was.
                        if (jsonObject1.getString("is_download").equalsIgnoreCase("1")) {
                            btn_download.setImageResource(R.drawable.download_blue);
                            is_download="1";
                        } else {
                            btn_download.setImageResource(R.drawable.download);
                        }
                        Toast.makeText(Video_details_deeplink.this, getString(R.string.download_colmplete), Toast.LENGTH_SHORT).show();
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // Status "400" goes to returnLogin; other statuses and network errors are
                        // silent.
                        PreferenceUtil.returnLogin(Video_details_deeplink.this);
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
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Resolves both paths to canonical form and checks that the target sits below the base: "123"
     * gives base/123 and true, while "../x" resolves outside the base and gives false. An
     * IOException while resolving also gives false.
     */
    private boolean isInDownloadDir(String fileName) {
        try {
            File base = new File(dirPath).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true when dirPath holds a file named news_id, which is the name dialog_download
     * saves under.
     */
    private boolean check_already_stored_video(String news_id) {
        File directory = new File(dirPath);
        // listFiles returns null when the folder does not exist or can't be listed, and that case
        // gives false.
        if (directory.listFiles() != null) {
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Matching ignores case.
                if (files[i].getName().equalsIgnoreCase(news_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and formats it as "MMMM dd,yyyy", a full month name, two-digit
     * day, comma and year with no space. Both formatters use the default time zone, so no zone
     * shift happens and the time of day is dropped.
     */
    public static String convertUTCTime(String utcTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newtimedate;
        try {
            Date date = sdf.parse(utcTime);
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM dd,yyyy");
            newtimedate = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input returns the fixed text "Not applicable" instead of throwing.
            newtimedate = "Not applicable";
        }
        return newtimedate;
    }

    /**
     * Offers login or sign-up. flag_signup_login is reset on each show, so only the first tap on
     * either button acts; a second tap can't start a second screen.
     */
    public void dialog_signup_login1() {
        flag_signup_login = 0;
        // A new dialog is built on each call, and its buttons are looked up and wired afresh.
        dialog_signup_login = new Dialog(this, R.style.full_screen_dialog);
        dialog_signup_login.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_light_tran)));
        dialog_signup_login.setContentView(R.layout.dialog_video_details);
        dialog_signup_login.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_signup_login.show();


        btn_signup = (Button) dialog_signup_login.findViewById(R.id.btn_signup);
        btn_login = (Button) dialog_signup_login.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag_signup_login == 0) {
                    flag_signup_login = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    // Starts Login through the static activity field that onCreate set to this
                    // instance.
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
                    // Same flow as login but opens Signup.
                    activity.startActivity(new Intent(activity, Signup.class));
                }
            }
        });

    }

}
