/*
 * Signs a user in by email and password, by Google or by Facebook, sends the result to the app's
 * backend, stores the returned profile in preferences and then opens the next screen. onCreate
 * builds the Google client first, then wires the views and the Facebook callback, and onStart
 * tries a silent Google sign-in. Each of the three sign-in buttons first asks for the phone-state
 * permission so the device id can be read, then either posts the form fields (Login_api) or starts
 * the provider's flow. The provider's account data lands in shared fields that Login_api_social
 * reads, and an account the backend does not know falls through to Signup_api_social. The three
 * requests store the same profile keys, switch language the same way and use the same
 * single-attempt 20-second policy.
 */
package com.app.tbc.Login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kcode.permissionslib.main.OnRequestPermissionsCallBack;
import com.kcode.permissionslib.main.PermissionCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private Button btn_login, btn_fb_login, btn_gmail_login;
    private LinearLayout btn_signup;
    private ImageView btn_back;
    private TextView btn_forgot_pass;
    private EditText email, pass;
    private TextInputLayout emailWrapper, passWrapper;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult hands a result to the Google
     * handler only when its code matches this value.
     */
    private static final int RC_SIGN_IN = 7;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    /**
     * Holds "empty" until a permission grant in onClick replaces it with the telephony device id.
     * It is sent as device_id in every request body, so a silent Google sign-in from onStart can
     * send the default.
     */
    private String device_id = "empty";
    /**
     * Filled by handleSignInResult or the Facebook Graph callback, then read by Login_api_social
     * and Signup_api_social. The request bodies therefore use whatever the most recent provider
     * wrote into these fields.
     */
    private String user_name, user_email, id, profile_pic;
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private LoginButton loginButton;
    private String firstName = "hi", lastName = "by";
    /**
     * login_type becomes 1 after a Facebook profile is read and 2 after a Google account is read.
     * It is sent unchanged as the login_type field of the social requests.
     */
    private int Flag_login_per = 0, login_type = 0;


    /**
     * gmail_init runs before init so that mGoogleApiClient exists by the time onStart calls
     * silentSignIn, which comes after onCreate in the lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_login);
        gmail_init();
        init();
    }

    /**
     * Checks connectivity, binds the views to this activity's click handler and registers the
     * Facebook callback. It has to run after setContentView, because every findViewById here
     * depends on the inflated layout.
     */
    private void init() {
        // With a connection, the device subscribes to push and stores its messaging token, which
        // every later login request reads back from preferences.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            subscribeToPushService();

        } else {
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            // finish() only schedules the activity to close and does not return from this method,
            // so the view wiring below still runs before the activity goes away.
            finish();
        }
        btn_forgot_pass = findViewById(R.id.btn_forgot_pass);
        btn_back = findViewById(R.id.btn_back);
        btn_signup = findViewById(R.id.btn_signup);
        btn_login = findViewById(R.id.btn_login);
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        emailWrapper = findViewById(R.id.emailWrapper);
        passWrapper = findViewById(R.id.passWrapper);
        btn_fb_login = findViewById(R.id.btn_fb_login);
        btn_gmail_login = findViewById(R.id.btn_gmail_login);
        btn_back.setOnClickListener(this);
        btn_forgot_pass.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_fb_login.setOnClickListener(this);
        btn_gmail_login.setOnClickListener(this);

        // Hidden Facebook button, used only to register the login callback
        loginButton = new LoginButton(this);
        // Must come after the LoginButton is created, because fb_init registers the callback on
        // that button and also creates the callbackManager that onActivityResult uses.
        fb_init();
    }

    /**
     * Dispatches by comparing the clicked view with the stored references. The forgot-password,
     * back and signup buttons act at once, while the three sign-in buttons first go through a
     * READ_PHONE_STATE permission request and continue only in onGrant.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_forgot_pass) {
            startActivity(new Intent(getApplicationContext(), Forgot_Password.class));
        } else if (v == btn_back) {
            onBackPressed();
        } else if (v == btn_signup) {
            startActivity(new Intent(getApplicationContext(), Signup.class));
            // Signup replaces this screen instead of stacking on it, so going back from Signup
            // does not return here.
            finish();
        } else if (v == btn_fb_login) {
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // The device id can only be read once the phone-state permission is
                            // granted, which is why it is read inside onGrant and not earlier.
                            device_id = telephonyManager.getDeviceId();
                            if (InternetConnection.checkConnection(getApplicationContext())) {
                                // Starts the Facebook flow. Its result comes back through
                                // onActivityResult, which forwards it to callbackManager, and from
                                // there it reaches the callback registered in fb_init.
                                LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList("public_profile", "email"));

                            } else {
                                Toast.makeText(Login.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Login.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();
        } else if (v == btn_gmail_login) {
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            device_id = telephonyManager.getDeviceId();
                            if (InternetConnection.checkConnection(getApplicationContext())) {
                                // Opens the Google account picker; the chosen account comes back
                                // through onActivityResult with RC_SIGN_IN.
                                signIn();
                            } else {
                                Toast.makeText(Login.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Login.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();
        } else if (v == btn_login) {
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            device_id = telephonyManager.getDeviceId();
                            // The checks run in a fixed order: email not empty, password not
                            // empty, email format, then connectivity. Only the first failing check
                            // shows its toast, so with both fields empty the user sees just the
                            // empty-email message.
                            if (!email.getText().toString().isEmpty()) {
                                if (!pass.getText().toString().isEmpty()) {
                                    // Only the format check trims the email; the emptiness check
                                    // above does not, so an email of only spaces passes that check
                                    // and is then rejected here.
                                    if (PreferenceUtil.isValidEmaillId(email.getText().toString().trim())) {
                                        if (InternetConnection.checkConnection(getApplicationContext())) {
                                            Login_api();
                                        } else {
                                            Toast.makeText(Login.this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(Login.this, getResources().getString(R.string.wrongemail1), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(Login.this, getResources().getString(R.string.emptypass), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(Login.this, getResources().getString(R.string.emptyemail), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Login.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();

        }
    }

    /**
     * Asks for the account email on top of the default sign-in data, because the social requests
     * send user_email. enableAutoManage ties the client's connection to this activity's lifecycle
     * and sends connection failures to onConnectionFailed.
     */
    private void gmail_init() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Does nothing if the client was never built. Otherwise the sign-in intent is started for a
     * result keyed by RC_SIGN_IN.
     */
    private void signIn() {
        if (mGoogleApiClient != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Signs out of Google once the account data has been copied into the fields; the result
     * callback ignores the returned status.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every result is passed to callbackManager first, so the Facebook login started from onClick
     * is delivered whatever its request code. A Google result is handled only when the code is
     * RC_SIGN_IN, the response is RESULT_OK and data is present, so a cancelled picker changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        callbackManager.onActivityResult(requestCode, responseCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (responseCode == RESULT_OK) {
                if (data != null) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleSignInResult(result);
                }
            }
        }
    }

    /**
     * Shared by the interactive picker and the silent sign-in in onStart. A failed result or a
     * missing account is ignored, and a successful one copies the account into the fields before
     * the social login request is sent.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            if (acct != null) {
                user_name = acct.getDisplayName();
                user_email = acct.getEmail();
                id = acct.getId();
                try {

                    // getPhotoUrl returns null for an account without a photo, which makes
                    // toString throw. The catch turns that case into an empty profile_pic.
                    profile_pic = acct.getPhotoUrl().toString();

                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                    profile_pic = "";
                }
                // Marks this as a Google login (2) for the login_type field of the social
                // requests.
                login_type = 2;
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    Login_api_social();
                } else {
                    Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
                // The "Social" marker is written even when there is no connection and no request
                // was sent.
                PreferenceUtil.putData(getApplicationContext()).putString("Social", "GM").apply();
                // The request started above has already captured user_email, id and the other
                // fields in its body, so clearing the Google session here does not affect it.
                signOut();

            }
        }

    }

    /**
     * Runs every time the activity starts. If a previously used Google account can be signed in
     * without the picker, it goes straight to handleSignInResult and on to the backend without a
     * button tap and without the permission step. An immediate result is handled synchronously;
     * otherwise the callback handles it later.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Try a silent Google sign-in with a previously used account
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }


    /**
     * Needed as the listener passed to enableAutoManage in gmail_init; connection failures are
     * ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Creates the callbackManager that onActivityResult forwards to, and registers the handler
     * that turns a successful Facebook login into a Graph profile request.
     */
    private void fb_init() {
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                // The Graph "me" request runs asynchronously; onCompleted fills the shared fields
                // and, only when an email is present, calls the social login.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (object != null) {
                            try {
                                id = object.getString("id");
                                // Marks this as a Facebook login (1) before the other fields are
                                // read, so login_type is already set even if a later getString
                                // throws.
                                login_type = 1;
                                try {
                                    // The profile picture address is derived from the Graph id
                                    // rather than read from the response. If URL construction
                                    // fails, profile_pic keeps its previous value.
                                    URL profile_pic_url = new URL("http://graph.facebook.com/" + id + "/picture?type=large");
                                    profile_pic = profile_pic_url.toString();
                                } catch (MalformedURLException e) {
                                    if (e.getMessage() != null) {
                                        e.getMessage();
                                    }
                                }
                                // getString throws JSONException when a field is missing. The
                                // catch below then ends the handler with no toast and no sign-out,
                                // leaving the id and login_type already written.
                                firstName = object.getString("first_name");
                                lastName = object.getString("last_name");
                                user_name = object.getString("name");
                                // The backend identifies social accounts by email, so a missing or
                                // empty email shows two toasts and logs out of Facebook instead of
                                // calling the API.
                                if (object.has("email")) {
                                    if (!object.getString("email").isEmpty()) {
                                        user_email = object.getString("email");
                                        if (InternetConnection.checkConnection(getApplicationContext())) {
                                            Login_api_social();
                                        } else {
                                            Toast.makeText(Login.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();

                                        }
                                        // Like the Google path, the marker is written and the
                                        // Facebook session closed right after the request is
                                        // queued; the request body was already built from the
                                        // fields.
                                        PreferenceUtil.putData(getApplicationContext()).putString("Social", "FB").apply();
                                        fb_signout();
                                    } else {
                                        Toast.makeText(Login.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                                        Toast.makeText(Login.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();
                                        fb_signout();
                                    }


                                } else {
                                    Toast.makeText(Login.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                                    Toast.makeText(Login.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();
                                    fb_signout();
                                }

                            } catch (JSONException e) {
                                if (e.getMessage() != null) {
                                    e.getMessage();
                                }
                            }
                        } else {
                            Toast.makeText(Login.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                            Toast.makeText(Login.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();
                        }

                    }

                });
                // Graph returns only the fields listed here, so email, first_name and last_name
                // must stay in this list for the lookups in onCompleted to find them.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();

            }

            // A cancelled Facebook login leaves the screen unchanged.
            @Override
            public void onCancel() {
            }

            // Facebook errors produce no message for the user.
            @Override
            public void onError(FacebookException exception) {
                if (exception.getMessage() != null) {
                    exception.getMessage();
                }
            }
        });
    }

    /**
     * Ends the Facebook session so the next tap on the Facebook button starts a fresh login.
     */
    public void fb_signout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Paired with onPause: Facebook app-event tracking is turned on while the screen is visible,
     * and the screen view is reported on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        BaseApplication.getInstance().trackScreenView("Login Screen");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Sends the email and password to the "signIn" endpoint. On status "1" it stores the returned
     * profile, applies the account language and opens MainActivity as a new task; any other status
     * shows the server's message. The progress dialog is shown before the request and hidden on
     * success, on a non-success status or on a network error.
     */
    private void Login_api() {

        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        // The object is created before the puts, so a JSONException would leave a partly filled
        // body that is still sent.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            jsonObject.put("email_id", email.getText().toString().trim());
            jsonObject.put("password", pass.getText().toString().trim());
            jsonObject.put("device_type", "1");
            jsonObject.put("device_id", device_id);
            // The token comes from subscribeToPushService in init and defaults to an empty string
            // when nothing is stored.
            jsonObject.put("token", PreferenceUtil.getData(getApplicationContext()).getString("token", ""));
        } catch (JSONException e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }

        // The endpoint is the Base_Url string resource followed by "signIn"; the response is
        // parsed as a JSON object with "status", "data" and "message".
        JsonObjectRequest r = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "signIn", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status is compared as a string, so a numeric 1 and a string "1" from the
                    // server both match through getString.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");
                        // Each key is saved with its own apply(). Any missing key in data throws
                        // and skips all the keys after it, the navigation and the dialog hide.
                        PreferenceUtil.putData(Login.this).putString("user_id", data.getString("user_id")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_full_name", data.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_status", data.getString("user_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_image", data.getString("user_image")).apply();
                        PreferenceUtil.putData(Login.this).putString("noti_status", data.getString("noti_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("language_flag", data.getString("language_flag")).apply();
                        PreferenceUtil.putData(Login.this).putString("login_type", data.getString("login_type")).apply();
                        PreferenceUtil.putData(Login.this).putString("email", data.getString("email")).apply();
                        PreferenceUtil.putData(Login.this).putString("security_key", data.getString("security_key")).apply();
                        PreferenceUtil.putData(Login.this).putString("is_subscribe", data.getString("is_subscribe")).apply();
                        // normal_social "0" marks an email-and-password login; the social paths
                        // store "1" together with the provider's picture and id.
                        PreferenceUtil.putData(Login.this).putString("is_login", "1").apply();
                        PreferenceUtil.putData(Login.this).putString("profile_pic", "").apply();
                        PreferenceUtil.putData(Login.this).putString("normal_social", "0").apply();
                        progrssDilogee.hide_diloge();
                        // Apply the account's language to the app resources
                        if (data.getString("language_flag").equalsIgnoreCase("1")) {
                            // Changes the locale of this activity's resources: flag "1" selects
                            // English, "2" selects French, and any other flag leaves the locale
                            // and the stored "language" key as they were.
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("en");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();
                        } else if (data.getString("language_flag").equalsIgnoreCase("2")) {
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("fr");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();
                        }
                        Toast.makeText(Login.this, getString(R.string.signinSuccess), Toast.LENGTH_SHORT).show();
                        // Sets login_prosess to 3 after a completed login; the social signup path
                        // stores 1 instead and goes to language selection.
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 3).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("selectcat", "").apply();
                        // NEW_TASK together with CLEAR_TASK removes this and every earlier
                        // activity from the task, so no explicit finish() is needed here.
                        startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } else {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Login.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    error.getMessage();
                }
                progrssDilogee.hide_diloge();

            }
        }) {
            // Sends no extra headers; the credentials travel only in the JSON body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt waits up to 20000 ms. retry rethrows the error it receives, so Volley makes
        // one attempt and never retries, whatever getCurrentRetryCount returns.
        r.setRetryPolicy(new RetryPolicy() {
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
        // A new request queue is created for every call rather than reusing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(r);
    }


    /**
     * Sends the provider's email, social_id and login_type (1 Facebook, 2 Google) to
     * "socialMediaSignIn". Status "1" stores the profile and opens MainActivity, status "3" moves
     * on to signup, and anything else shows the server's message. It reads the shared fields, so
     * it must run after a provider handler has filled them.
     */
    private void Login_api_social() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            jsonObject.put("email_id", user_email);
            jsonObject.put("login_type", login_type);
            jsonObject.put("device_type", "1");
            jsonObject.put("device_id", device_id);
            jsonObject.put("token", PreferenceUtil.getData(getApplicationContext()).getString("token", ""));
            jsonObject.put("social_id", id);
        } catch (JSONException e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }

        JsonObjectRequest r = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "socialMediaSignIn", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");
                        PreferenceUtil.putData(Login.this).putString("user_id", data.getString("user_id")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_full_name", data.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_status", data.getString("user_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_image", data.getString("user_image")).apply();
                        PreferenceUtil.putData(Login.this).putString("noti_status", data.getString("noti_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("language_flag", data.getString("language_flag")).apply();
                        PreferenceUtil.putData(Login.this).putString("login_type", data.getString("login_type")).apply();
                        PreferenceUtil.putData(Login.this).putString("email", data.getString("email")).apply();
                        PreferenceUtil.putData(Login.this).putString("security_key", data.getString("security_key")).apply();
                        PreferenceUtil.putData(Login.this).putString("is_subscribe", data.getString("is_subscribe")).apply();
                        PreferenceUtil.putData(Login.this).putString("is_login", "1").apply();
                        // Stores the picture address taken from the provider rather than one from
                        // the server response.
                        PreferenceUtil.putData(Login.this).putString("profile_pic", profile_pic).apply();
                        PreferenceUtil.putData(Login.this).putString("normal_social", "1").apply();
                        // The provider's social id is kept under "id" for later screens.
                        PreferenceUtil.putData(getApplicationContext()).putString("id", id).apply();

                        progrssDilogee.hide_diloge();
                        if (data.getString("language_flag").equalsIgnoreCase("1")) {
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("en");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();
                        } else if (data.getString("language_flag").equalsIgnoreCase("2")) {
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("fr");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();
                        }
                        Toast.makeText(Login.this, getString(R.string.signinSuccess), Toast.LENGTH_SHORT).show();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 3).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("selectcat", "").apply();
                        // Unlike the email path, this uses CLEAR_TOP and an explicit finish(), so
                        // only this screen is removed, plus any activities above an existing
                        // MainActivity.
                        startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else if (response.getString("status").equalsIgnoreCase("3")) {
                        // Account not registered yet: sign up with the social profile
                        progrssDilogee.hide_diloge();
                        // The dialog is hidden first because Signup_api_social opens its own. The
                        // same user_email, id and login_type are reused, now with user_name added.
                        Signup_api_social();
                    } else {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Login.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    error.getMessage();
                }
                progrssDilogee.hide_diloge();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        r.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(r);
    }

    /**
     * Registers the social account through "socialMediaSignUp" using the same fields as the social
     * login plus the display name. On status "1" it stores the profile, sets login_prosess to 1
     * and opens Select_Language; otherwise it shows the server's message.
     */
    private void Signup_api_social() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            jsonObject.put("email_id", user_email);
            jsonObject.put("name", user_name);
            jsonObject.put("login_type", login_type);
            jsonObject.put("device_type", "1");
            jsonObject.put("device_id", device_id);
            jsonObject.put("token", PreferenceUtil.getData(getApplicationContext()).getString("token", ""));
            jsonObject.put("social_id", id);
        } catch (JSONException e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }

        JsonObjectRequest r = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "socialMediaSignUp", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");
                        PreferenceUtil.putData(Login.this).putString("user_id", data.getString("user_id")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_full_name", data.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_status", data.getString("user_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("user_image", data.getString("user_image")).apply();
                        PreferenceUtil.putData(Login.this).putString("noti_status", data.getString("noti_status")).apply();
                        PreferenceUtil.putData(Login.this).putString("language_flag", data.getString("language_flag")).apply();
                        PreferenceUtil.putData(Login.this).putString("login_type", data.getString("login_type")).apply();
                        PreferenceUtil.putData(Login.this).putString("email", data.getString("email")).apply();
                        PreferenceUtil.putData(Login.this).putString("security_key", data.getString("security_key")).apply();
                        PreferenceUtil.putData(Login.this).putString("is_subscribe", data.getString("is_subscribe")).apply();
                        PreferenceUtil.putData(Login.this).putString("is_login", "1").apply();
                        PreferenceUtil.putData(Login.this).putString("profile_pic", profile_pic).apply();
                        PreferenceUtil.putData(Login.this).putString("normal_social", "1").apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("id", id).apply();

                        progrssDilogee.hide_diloge();
                        if (data.getString("language_flag").equalsIgnoreCase("1")) {
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("en");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();
                        } else if (data.getString("language_flag").equalsIgnoreCase("2")) {
                            Resources res = getResources();
                            String currentLanguage = res.getConfiguration().locale.getCountry();
                            String lang = new String("fr");
                            DisplayMetrics metrics = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang.toLowerCase());
                            res.updateConfiguration(conf, metrics);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();
                        }
                        Toast.makeText(Login.this, getString(R.string.signupSuccess), Toast.LENGTH_SHORT).show();
                        // login_prosess 1 marks a fresh registration, compared with 3 after a
                        // login.
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 1).apply();
                        // New accounts go to language selection instead of MainActivity, and this
                        // screen is finished.
                        startActivity(new Intent(getApplicationContext(), Select_Language.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Login.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    error.getMessage();
                }
                progrssDilogee.hide_diloge();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        r.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(r);
    }

    /**
     * Subscribes to the "news" topic and saves the current messaging token for the login requests.
     * getToken can return null before a token has been generated, and the requests read the key
     * back with an empty-string default.
     */
    private void subscribeToPushService() {
        FirebaseMessaging.getInstance().subscribeToTopic("news");

        String token = FirebaseInstanceId.getInstance().getToken();

        PreferenceUtil.putData(getApplicationContext()).putString("token", token).apply();
    }

    /**
     * PreferenceUtil.login_opened_in_app set to 1 means this screen was opened from inside the
     * app, so back closes it and resets the flag to 0. Otherwise back goes to Login_Signup and
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (PreferenceUtil.login_opened_in_app == 1) {
            finish();
            PreferenceUtil.login_opened_in_app = 0;
        } else {
            startActivity(new Intent(getApplicationContext(), Login_Signup.class));
            finish();
        }
    }

}
