/*
 * Shows the account screen. The stored "is_login" preference decides whether the account content
 * or a login/signup prompt is shown. For a logged-in user with a connection, init() posts to
 * "myProfile" and the response fills in the name, email and both profile images. onClick sends
 * each row to its activity. The logout row posts to "signOut"; on success it clears the
 * preferences while keeping the chosen language, then restarts at Login_Signup. The static fields
 * name_user, email_user and flag_update_profile_pic take their values from the profile response
 * and are passed as extras when Edit Profile is opened, so that screen gets whatever the last load
 * stored.
 */
package com.app.tbc.Account;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Login_Signup;
import com.app.tbc.Login.Signup;
import com.app.tbc.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccount extends Fragment implements View.OnClickListener {

    private View view;
    private LinearLayout ll_main,no_login_layout;
    private Button btn_signup,btn_login;
    private LinearLayout ll_progress, ll_download, ll_setting, ll_changepass,
            ll_manag_cat, ll_alert, ll_subcrip, ll_logout;
    private Button btn_edit_profile;
    private ScrollView sv_main;
    private ImageView btn_notification, iv_profile_big;
    public static int flag_update_profile = 0;
    /**
     * Set to 1 on the first tap of the logout row and not reset anywhere in this class. While this
     * instance lives, later taps neither send a request nor show a toast.
     */
    private int flag_logout = 0;
    /**
     * These fields are static, so they outlive the fragment instance. Only flag_update_profile_pic
     * is reset in onCreateView, so name_user and email_user keep values from an earlier load until
     * a new profile response replaces them.
     */
    public static String flag_update_profile_pic = "",name_user="",email_user="";
    /**
     * The circular avatar and iv_profile_big are always loaded from the same URL in myProfile_api.
     */
    CircleImageView iv_profile;
    private TextView tv_name, tv_emailid;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_my_account, container, false);
        // Cleared before any request runs, so Edit Profile gets "" unless this view's profile load
        // finds an image.
        flag_update_profile_pic = "";
        init(); // Its used to initialise ids
        return view;
    }


    /*
     *initialisation of view
     */
    private void init() {

        ll_main= (LinearLayout) view.findViewById(R.id.ll_main);
        no_login_layout= (LinearLayout) view.findViewById(R.id.no_login_layout);

        // Only the stored value "1" counts as logged in. A missing key reads as "", so the logout
        // row is hidden and the login/signup prompt is shown instead of ll_main.
        if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1"))
        {
            ll_main.setVisibility(View.VISIBLE);
            no_login_layout.setVisibility(View.GONE);

        }
        else
        {
            ll_main.setVisibility(View.GONE);
            no_login_layout.setVisibility(View.VISIBLE);
        }
        btn_signup= (Button) view.findViewById(R.id.btn_signup);
        btn_login= (Button) view.findViewById(R.id.btn_login);

        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        iv_profile = (CircleImageView) view.findViewById(R.id.iv_profile);
        iv_profile_big = (ImageView) view.findViewById(R.id.iv_profile_big);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_emailid = (TextView) view.findViewById(R.id.tv_emailid);

        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        sv_main = (ScrollView) view.findViewById(R.id.sv_main);
        btn_edit_profile = (Button) view.findViewById(R.id.btn_edit_profile);
        btn_notification = (ImageView) view.findViewById(R.id.btn_notification);
        ll_setting = (LinearLayout) view.findViewById(R.id.ll_setting);
        ll_download = (LinearLayout) view.findViewById(R.id.ll_download);
        ll_subcrip = (LinearLayout) view.findViewById(R.id.ll_subcrip);
        ll_changepass = (LinearLayout) view.findViewById(R.id.ll_changepass);
        ll_alert = (LinearLayout) view.findViewById(R.id.ll_alert);
        ll_manag_cat = (LinearLayout) view.findViewById(R.id.ll_manag_cat);
        ll_logout = (LinearLayout) view.findViewById(R.id.ll_logout);

        btn_edit_profile.setOnClickListener(this);
        ll_download.setOnClickListener(this);
        ll_subcrip.setOnClickListener(this);
        btn_notification.setOnClickListener(this);
        ll_alert.setOnClickListener(this);
        ll_logout.setOnClickListener(this);
        ll_changepass.setOnClickListener(this);
        ll_manag_cat.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
        // When logged in, the progress view replaces the scroll content until the profile call
        // answers. Offline, no request is made, so the progress view stays up and only the toast
        // appears.
        if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
            if (InternetConnection.checkConnection(getActivity())) {
                ll_progress.setVisibility(View.VISIBLE);
                sv_main.setVisibility(View.GONE);
                myProfile_api();
            } else {
                ll_progress.setVisibility(View.VISIBLE);
                sv_main.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();

            }
        }else{
            // When logged out, the logout row is hidden even though ll_main is already gone, so it
            // cannot appear if ll_main is shown later.
            ll_logout.setVisibility(View.GONE);
        }


        // A stored "normal_social" of "1" hides the change-password row. Any other value,
        // including a missing key, shows it.
        if (PreferenceUtil.getData(getActivity()).getString("normal_social", "").equalsIgnoreCase("1")) {
            ll_changepass.setVisibility(View.GONE);
        } else {
            ll_changepass.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only on first creation, so returning from any of the
        // opened activities counts as another view.
        BaseApplication.getInstance().trackScreenView("MyAccount Screen");
    }

    @Override
    public void onClick(View view) {
        // Each branch matches the clicked view by reference against the fields set in init(), so a
        // view not wired there falls through every branch.
        if (view == btn_edit_profile) {
            Intent intent = new Intent(getActivity(), EditProfile.class);
            intent.putExtra("name_user",name_user);
            intent.putExtra("email_user",email_user);
            // Passes whatever the last profile load stored: the server image, the stored picture
            // URL, or "".
            intent.putExtra("profilepic",flag_update_profile_pic);
            startActivity(intent);
            // The host activity is finished right after Edit Profile starts, so pressing back
            // there does not return to this instance.
            getActivity().finish();
        } else if (view == ll_download) {
            startActivity(new Intent(getActivity(), Download.class));
        } else if (view == ll_subcrip) {
            startActivity(new Intent(getActivity(), Subcription.class));
        } else if (view == btn_notification) {
            // Only this row repeats the login check; the other rows open their activities
            // unconditionally.
            if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                startActivity(new Intent(getActivity(), Notification.class));
            }else{
                Toast.makeText(getActivity(), getActivity().getString(R.string.makelogin), Toast.LENGTH_SHORT).show();

            }

        } else if (view == ll_alert) {
            startActivity(new Intent(getActivity(), Alerts.class));
        } else if (view == ll_changepass) {
            startActivity(new Intent(getActivity(), ChangePassword.class));
        } else if (view == ll_manag_cat) {
            startActivity(new Intent(getActivity(), ManageCategories.class));
        } else if (view == ll_setting) {
            startActivity(new Intent(getActivity(), Setting.class));
        } else if (view == ll_logout) {
            // Sets the guard before checking the connection, so an offline tap still uses up the
            // single logout attempt.
            if (flag_logout == 0) {
                flag_logout = 1;
                if (InternetConnection.checkConnection(getActivity())) {
                    logout_api();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        }else if(view==btn_login){
            // Sets a static field in PreferenceUtil to 1 before opening Login; the Signup branch
            // below does the same.
            PreferenceUtil.login_opened_in_app = 1;
            startActivity(new Intent(getActivity(), Login.class));
        }
        else if(view==btn_signup){
            PreferenceUtil.login_opened_in_app = 1;
            startActivity(new Intent(getActivity(), Signup.class));
        }
    }


    private void logout_api() {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            // A missing stored key or user id is sent as "", because getString falls back to the
            // default given here.
            jobj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
            jobj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts the JSON body to the "Base_Url" string resource with "signOut" appended.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getActivity().getResources().getString(R.string.Base_Url) + "signOut", jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // The response can arrive after the fragment has left its activity. Then
                // getActivity() would be null, so nothing is touched.
                if (!isAdded()) return;

                try {
                    // Only status "1" logs out locally. "400" hands over to
                    // PreferenceUtil.returnLogin, and any other status shows the server message. A
                    // missing "status" or "message" key throws and is only printed.
                    if (obj.getString("status").equalsIgnoreCase("1")) {

                        // Read before the clear below, because clearing would lose the language
                        // choice that is restored afterwards.
                        String language_flag = PreferenceUtil.getData(getContext()).getString("language", "");
                        PreferenceUtil.clearall(getActivity()).clear();
                        PreferenceUtil.clearallData(getActivity());
                        // After both clears, the logged-out defaults are written so later screens
                        // read "0" rather than a missing key.
                        PreferenceUtil.putData(getActivity()).putString("is_login", "0").apply();
                        PreferenceUtil.putData(getActivity()).putInt("login_prosess", 0).apply();
                        PreferenceUtil.putData(getActivity()).putString("profile_pic", "").apply();
                        // Restore the language chosen before logout
                        if (language_flag.equalsIgnoreCase("1")) {
                            Resources res = getResources();
                            String lang_key = res.getConfiguration().locale.getCountry();
                            String language = "";
                            language = new String(lang_key);
                            language = "en";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            // Switches the locale of these Resources to lower-case "en" and pushes
                            // the configuration, then stores "1" again through the SDK's
                            // application context.
                            conf.locale = new Locale(language.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(FacebookSdk.getApplicationContext()).putString("language", "1").apply();
                        } else if (language_flag.equalsIgnoreCase("2")) {
                            Resources res = getResources();
                            String lang_key = res.getConfiguration().locale.getCountry();
                            String language = "";
                            language = new String(lang_key);
                            language = "fr";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            // Same as the "1" branch, but with "fr" and the stored value "2". Any
                            // other stored language leaves the locale and the cleared preference
                            // as they are.
                            conf.locale = new Locale(language.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(FacebookSdk.getApplicationContext()).putString("language", "2").apply();
                        }

                        // Opens Login_Signup with the clear flags, then finishes the host activity
                        // so this account screen is not kept behind it.
                        startActivity(new Intent(getActivity(), Login_Signup.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        getActivity().finish();

                    } else if (obj.getString("status").equalsIgnoreCase("400")){
                        PreferenceUtil.returnLogin(getActivity());
                    }else{
                        Toast.makeText(getActivity(), obj.getString("message"), Toast.LENGTH_SHORT).show();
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
                // Returns an empty map, so only Volley's default headers go out; the credentials
                // travel in the JSON body.
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // The attempt waits 20000 ms (20 s). retry() throws, so Volley stops on a timed-out
        // attempt; getCurrentRetryCount only reports a number.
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


        // A new queue is built on every call, rather than one shared queue.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(jsonObjectRequest);
    }


    private void myProfile_api() {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
            // Same body as the signOut request: the stored security key and user id, with "" for
            // any that are missing.
            jobj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getActivity().getResources().getString(R.string.Base_Url) + "myProfile", jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // Returns early once detached, so a late response cannot touch views or a null
                // activity.
                if (!isAdded()) return;

                try {
                    if (obj.getString("status").equalsIgnoreCase("1")) {

                        // The profile sits under data.profileDetails. Any missing key here throws,
                        // is printed, and leaves the progress view covering the screen.
                        JSONObject jsonObject1 = obj.getJSONObject("data").getJSONObject("profileDetails");
                        tv_name.setText(jsonObject1.getString("user_full_name"));
                        tv_emailid.setText(jsonObject1.getString("email"));
                        // Kept in the static fields so the Edit Profile intent can send them
                        // later.
                        name_user=jsonObject1.getString("user_full_name");
                        email_user=jsonObject1.getString("email");

                        // The server image comes first. If it is empty, the stored "profile_pic"
                        // is used: when "Social" is "FB", a Graph picture URL is built from the
                        // stored "id"; otherwise the stored URL is loaded. If both are empty, no
                        // image is loaded and the picture extra stays "".
                        if (!jsonObject1.getString("user_image").isEmpty()) {
                            flag_update_profile_pic = jsonObject1.getString("user_image");
                            Picasso.with(getActivity()).load((jsonObject1.getString("user_image"))).into(iv_profile);
                            Picasso.with(getActivity()).load((jsonObject1.getString("user_image"))).into(iv_profile_big);

                        }else if (!PreferenceUtil.getData(getActivity()).getString("profile_pic", "").isEmpty()) {
                            if (PreferenceUtil.getData(getActivity()).getString("Social", "").equalsIgnoreCase("FB")) {
                                flag_update_profile_pic = "https://graph.facebook.com/v2.2/" + PreferenceUtil.getData(getActivity()).getString("id", "") + "/picture?height=120&type=normal";

                                Picasso.with(getActivity()).load("https://graph.facebook.com/v2.2/" + PreferenceUtil.getData(getActivity()).getString("id", "") + "/picture?height=120&type=normal").into(iv_profile);
                                Picasso.with(getActivity()).load("https://graph.facebook.com/v2.2/" + PreferenceUtil.getData(getActivity()).getString("id", "") + "/picture?height=120&type=normal").into(iv_profile_big);
                            } else {
                                flag_update_profile_pic = PreferenceUtil.getData(getActivity()).getString("profile_pic", "");
                                Picasso.with(getActivity()).load(PreferenceUtil.getData(getActivity()).getString("profile_pic", "")).into(iv_profile);
                                Picasso.with(getActivity()).load(PreferenceUtil.getData(getActivity()).getString("profile_pic", "")).into(iv_profile_big);

                            }
                        }

                        // Both values from the server are copied into the stored preferences on
                        // every successful load.
                        PreferenceUtil.putData(getActivity()).putString("language_flag", jsonObject1.getString("language_flag")).apply();
                        PreferenceUtil.putData(getActivity()).putString("noti_status", jsonObject1.getString("noti_status")).apply();

                        // The content and logout row are shown after a successful profile load;
                        // a network error shows the content too, other statuses leave the progress
                        // view up.
                        ll_progress.setVisibility(View.GONE);
                        sv_main.setVisibility(View.VISIBLE);
                        ll_logout.setVisibility(View.VISIBLE);
                    } else if (obj.getString("status").equalsIgnoreCase("400")){
                        // A "400" on the profile call runs logout_api directly. This skips the
                        // flag_logout guard, and on success it clears the session and opens
                        // Login_Signup.
                        logout_api();
                    }else{
                        // Any other status shows the server message while the progress view stays
                        // up.
                        Toast.makeText(getActivity(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            // On a network error the progress view is hidden and the content shown without the
            // profile's name and email.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                ll_progress.setVisibility(View.GONE);
                sv_main.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // Uses the same single-attempt, 20-second policy as the signOut request.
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


        // Again a new queue per call; the request starts as soon as it is added.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(jsonObjectRequest);
    }
}
