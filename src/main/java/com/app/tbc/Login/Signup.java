/*
 * Runs account sign-up in three ways: an email, name and password form, a Facebook login, and a
 * Google sign-in. Each sign-up button first asks for READ_PHONE_STATE and reads the telephony
 * device id into device_id. The social paths then fill the shared fields user_name, user_email,
 * id, profile_pic and login_type, which Signup_api_social and Login_api_social read when they
 * build their request bodies. Every backend call is a Volley JSON POST whose reply is copied into
 * preferences through PreferenceUtil. After that the app locale is set from a language flag, and
 * the user moves on to Select_Language, SelectCategory or MainActivity. onCreate must build the
 * Google client and the Facebook callback manager before the lifecycle and activity-result methods
 * use them.
 */
package com.app.tbc.Login;

import android.Manifest;
import android.content.Intent;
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
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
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

/**
 * Activity that handles its own button clicks and receives Google API connection failures, because
 * the auto-managed client built in gmail_init registers this activity as its failure listener.
 */
public class Signup extends AppCompatActivity implements View.OnClickListener ,
        GoogleApiClient.OnConnectionFailedListener {

    private Button btn_signup,btn_fb_login,btn_gmail_login;
    /**
     * device_id keeps its initial value until one of the three permission grants in onClick
     * overwrites it with the telephony device id. The Facebook Graph callback overwrites firstName
     * and lastName.
     */
    private String device_id = "empty",firstName = "hi", lastName = "by";
    private LinearLayout btn_login;
    /**
     * Created in fb_init. onActivityResult forwards every result to it, so it must exist before
     * any started activity returns; init sets it during onCreate.
     */
    private CallbackManager callbackManager;
    private ImageView btn_back;
    private EditText name, email, pass;
    private TextInputLayout nameWrapper,emailWrapper,passWrapper;
    /**
     * Built in code rather than taken from the layout. It serves as the registration point for the
     * Facebook callback, which then handles logins started through LoginManager from btn_fb_login.
     */
    private LoginButton loginButton;
    private FacebookCallback<LoginResult> callback;
    private int Flag_login_per = 0;
    /**
     * Social provider code sent to the backend. It is 1 after a Facebook Graph profile is read and
     * 2 after a Google account is read, and it stays 0 for the email form, which never sends it.
     */
    private int login_type = 0;
    /* Gmail details*/
    private String user_email, profile_pic, user_name, id;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * recognise the Google chooser result.
     */
    private static final int RC_SIGN_IN = 7;
    /*ends*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before init looks up views with findViewById, or every
        // lookup would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        // The Google client is built first because onStart and onResume use mGoogleApiClient right
        // after onCreate. init may call finish when offline, but the client still exists for those
        // lifecycle calls.
        gmail_init();
        init();
    }

    /**
     * Checks connectivity once, binds the form and button views, routes all clicks to onClick and
     * sets up Facebook. When offline it shows a toast and calls finish; finish does not return
     * early, so the view binding below still runs.
     */
    private void init() {

        if (InternetConnection.checkConnection(getApplicationContext()))
        {
            // Stores the push token under "token". The signUp, socialMediaSignUp and
            // socialMediaSignIn request bodies all read it back.
            subscribeToPushService();
        }
        else
        {
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            finish();
        }

        btn_signup = (Button) findViewById(R.id.btn_signup);
        btn_login = (LinearLayout) findViewById(R.id.btn_login);
        btn_back = (ImageView) findViewById(R.id.btn_back);

        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        pass = (EditText) findViewById(R.id.pass);

        btn_fb_login = (Button) findViewById(R.id.btn_fb_login);
        btn_gmail_login = (Button) findViewById(R.id.btn_gmail_login);

        nameWrapper = (TextInputLayout) findViewById(R.id.nameWrapper);
        emailWrapper = (TextInputLayout) findViewById(R.id.emailWrapper);
        passWrapper = (TextInputLayout) findViewById(R.id.passWrapper);

        // All five clickable views share this activity as listener; onClick tells them apart by
        // reference comparison.
        btn_login.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_fb_login.setOnClickListener(this);
        btn_gmail_login.setOnClickListener(this);

        // loginButton has to exist before fb_init runs, because fb_init registers the Facebook
        // callback on it.
        loginButton =new LoginButton(this);
        fb_init();

    }

    @Override
    public void onClick(View v) {

        if (v == btn_signup) {

            // Email sign-up path. After the grant it reads the device id, then validates the form
            // in a fixed order and stops at the first failure with its own message: name not
            // empty, email not empty, password not empty, trimmed email well formed, password
            // longer than five characters.
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            // The id is read only after the grant, because getDeviceId needs
                            // READ_PHONE_STATE. It is kept in device_id, which Signup_api places
                            // in the request body.
                            device_id = telephonyManager.getDeviceId();

                            if (!name.getText().toString().isEmpty()) {

                                if (!email.getText().toString().isEmpty()) {

                                    if (!pass.getText().toString().isEmpty()) {

                                        if (PreferenceUtil.isValidEmaillId(email.getText().toString().trim())) {

                                            // The length check uses the untrimmed text. "abcde"
                                            // has length 5 and is rejected with passvalidation;
                                            // "abcdef" has length 6 and passes.
                                            if (pass.getText().toString().length() > 5) {

                                                // SIGN UP API CALL ...

                                                if (InternetConnection.checkConnection(getApplicationContext()))
                                                {
                                                    Signup_api();
                                                }
                                                else
                                                {
                                                    Toast.makeText(Signup.this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(Signup.this, getResources().getString(R.string.passvalidation), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(Signup.this, getResources().getString(R.string.wrongemail), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(Signup.this, getResources().getString(R.string.emptypass), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(Signup.this, getResources().getString(R.string.emptyemail), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(Signup.this, getResources().getString(R.string.emptyname), Toast.LENGTH_SHORT).show();
                            }


                        }
                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Signup.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();

        } else if (v == btn_login) {
            // Switches to the Login screen and removes this one, so Back from Login does not
            // return here.
            startActivity(new Intent(getApplicationContext(), Login.class));
            finish();

        } else if (v == btn_back) {

            // Goes through the overridden onBackPressed, so the login_opened_in_app rule below
            // also applies to the on-screen back arrow.
            onBackPressed();

        } else if (v == btn_fb_login) {

            // Facebook path. It needs the same permission grant as the email form so that
            // device_id is set before any social request is built from the Graph result.
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            device_id = telephonyManager.getDeviceId();

                            if (InternetConnection.checkConnection(getApplicationContext()))
                            {
                                // Asks for public_profile and email. The outcome comes back
                                // through onActivityResult to callbackManager and then to the
                                // callback registered in fb_init.
                                LoginManager.getInstance().logInWithReadPermissions(Signup.this, Arrays.asList("public_profile", "email"));
                            }
                            else
                            {
                                Toast.makeText(Signup.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Signup.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();

        } else if (v == btn_gmail_login) {

            // Google path. After the grant and a connectivity check it launches the account
            // chooser through signIn.
            new PermissionCompat.Builder(this)
                    .addPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            device_id = telephonyManager.getDeviceId();

                            if (InternetConnection.checkConnection(getApplicationContext()))
                            {
                                signIn();
                            }
                            else
                            {
                                Toast.makeText(Signup.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                            }

                        }
                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(Signup.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();
        }
    }

    /**
     * Requests the email scope so GoogleSignInAccount.getEmail returns a value for user_email.
     * enableAutoManage ties the client's connect and disconnect to this activity's lifecycle and
     * reports failures to onConnectionFailed.
     */
    private void gmail_init(){

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Does nothing if the client was never built. Otherwise it opens the Google chooser, whose
     * result arrives in onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        if (mGoogleApiClient != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Clears the Google account chosen for this app so the silent sign-in in onStart does not find
     * a cached account. The result callback takes no action.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        super.onActivityResult(requestCode, responseCode, data);
        callbackManager.onActivityResult(requestCode, responseCode, data);
        if (requestCode == RC_SIGN_IN && responseCode == RESULT_OK && data != null)  {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }
    /**
     * Shared by the chooser result and the silent sign-in in onStart. An unsuccessful result or a
     * null account does nothing. Otherwise it fills the social fields, sets login_type to 2 and
     * sends the social sign-up if online.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            if (acct != null) {
                user_name = acct.getDisplayName();
                user_email = acct.getEmail();
                id =  acct.getId();
                try {
                    // getPhotoUrl returns null for an account without a photo. The resulting
                    // exception is caught and profile_pic becomes an empty string, which is what
                    // the social requests later store.
                    profile_pic = acct.getPhotoUrl().toString();
                }catch (Exception e){
                    String   g=  e.getMessage();
                    profile_pic = "";
                }
                // login_type must be set before Signup_api_social runs, because that method reads
                // the field into the request body.
                login_type = 2;

                if (InternetConnection.checkConnection(getApplicationContext()))
                {
                    Signup_api_social();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
                // Signup_api_social only queues an asynchronous request. This preference write and
                // the sign-out therefore happen right away, before the server replies and even
                // when the offline branch ran.
                PreferenceUtil.putData(getApplicationContext()).putString("Social","GM").apply();
                signOut();

            }

        }

    }

    /**
     * Runs a silent Google sign-in on every start. If the client already holds an account, the
     * result is ready at once and handled synchronously; otherwise the callback handles it later.
     * A failed silent attempt is dropped by the isSuccess check in handleSignInResult.
     */
    @Override
    public void onStart() {
        super.onStart();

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

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * On Facebook success it starts an asynchronous Graph "me" request for five fields. The Graph
     * callback fills the shared social fields, sets login_type to 1 and sends Signup_api_social
     * only when a non-empty email comes back. Cancel and error end the flow without a message.
     */
    private void fb_init(){

        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult)
                    {
                        String accessToken = loginResult.getAccessToken().getToken();

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        // The Graph SDK passes a null object when the request
                                        // fails, which leads to the two toasts in the else branch.
                                        if(object!=null)
                                        {
                                            try {

                                                id = object.getString("id");
                                                login_type=1;
                                                URL profile_pic1;
                                                try {
                                                    // The picture URL is built from the numeric Facebook
                                                    // id; for id 12345 it is
                                                    // .../12345/picture?type=large. profile_pic keeps
                                                    // its previous value if URL construction throws.
                                                    profile_pic1 = new URL("http://graph.facebook.com/" + id + "/picture?type=large");
                                                    profile_pic = profile_pic1.toString();
                                                } catch (MalformedURLException e) {
                                                    String g = e.getMessage();
                                                }

                                                // getString throws JSONException when a key is
                                                // absent. The catch at the end then ends the flow
                                                // with no request, no toast and no Facebook logout.
                                                firstName = object.getString("first_name");
                                                lastName = object.getString("last_name");
                                                user_name = object.getString("name");

                                                // The sign-up continues only when "email" is present
                                                // and not empty. Both failure cases show the same
                                                // two toasts and log out of Facebook, so the next
                                                // tap on btn_fb_login starts a fresh login.
                                                if (object.has("email"))
                                                {

                                                    if (!object.getString("email").isEmpty()) {

                                                        user_email = object.getString("email");

                                                        if (InternetConnection.checkConnection(getApplicationContext()))
                                                        {
                                                            Signup_api_social();
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(Signup.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                                        }
                                                        // As in the Google path, this preference and the
                                                        // logout run as soon as the request is queued, not
                                                        // after the server answers.
                                                        PreferenceUtil.putData(getApplicationContext()).putString("Social","FB").apply();
                                                        fb_signout();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(Signup.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                                                        Toast.makeText(Signup.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();
                                                        fb_signout();

                                                    }
                                                }
                                                else
                                                {
                                                    Toast.makeText(Signup.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                                                    Toast.makeText(Signup.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();
                                                    fb_signout();

                                                }

                                            } catch (JSONException e) {
                                                String g = e.getMessage();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(Signup.this, "Facebook is not Povide your Email Id.", Toast.LENGTH_SHORT).show();
                                            Toast.makeText(Signup.this, "So Login With Another Email.", Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                });
                        // The fields parameter limits the Graph reply to the keys read in the
                        // callback; without it, email, first_name and last_name would not all be
                        // returned.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,first_name,last_name");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        String g = exception.getMessage();
                    }
                });
    }

    /**
     * Ends the current Facebook session so a later login asks for the account and permissions
     * again.
     */
    public void fb_signout(){

        LoginManager.getInstance().logOut();
    }

    /**
     * Reconnects the Google client if it is not connected. It also reports the app as active to
     * Facebook app events and records a screen view through BaseApplication.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        AppEventsLogger.activateApp(this);
        BaseApplication.getInstance().trackScreenView("Signup Screen");
    }

    /**
     * Pairs with activateApp in onResume so Facebook app-event sessions are closed when the screen
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    /**
     * Email sign-up request. It posts the trimmed form values, device type "1", device_id and the
     * cached push token to Base_Url + "signUp". On status "1" it stores the returned profile,
     * applies a language and moves on. The progress dialog is hidden on every outcome: success, a
     * non-1 status, bad JSON and a network error.
     */
    private void  Signup_api(){

        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(Signup.this);
        progrssDilogee.show_dialog();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key",PreferenceUtil.Apikey);
            jsonObject.put("email_id",email.getText().toString().trim());
            jsonObject.put("name",name.getText().toString().trim());
            jsonObject.put("password",pass.getText().toString().trim());
            jsonObject.put("device_type","1");
            jsonObject.put("device_id",device_id);
            jsonObject.put("token",PreferenceUtil.getData(getApplicationContext()).getString("token",""));

        }
        catch (JSONException ex)
        {
            String j = ex.getMessage();
        }
        // Volley delivers the listener and error listener on the main thread, which is why they
        // can show toasts and start activities directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url)+"signUp", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    // status is compared as a string, ignoring case. Only "1" counts as success;
                    // any other value shows the server's "message".
                    if (response.getString("status").equalsIgnoreCase("1")){

                        JSONObject jsonObject = response.getJSONObject("data");
                        // Each value is written with its own apply call. getString throws if any
                        // key is missing from "data", which sends control to the catch below after
                        // the keys before it have already been written.
                        PreferenceUtil.putData(Signup.this).putString("user_id", jsonObject.getString("user_id")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_full_name", jsonObject.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_status", jsonObject.getString("user_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_image", jsonObject.getString("user_image")).apply();
                        PreferenceUtil.putData(Signup.this).putString("noti_status", jsonObject.getString("noti_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("language_flag", jsonObject.getString("language_flag")).apply();
                        PreferenceUtil.putData(Signup.this).putString("login_type", jsonObject.getString("login_type")).apply();
                        PreferenceUtil.putData(Signup.this).putString("email", jsonObject.getString("email")).apply();
                        PreferenceUtil.putData(Signup.this).putString("security_key", jsonObject.getString("security_key")).apply();
                        PreferenceUtil.putData(Signup.this).putString("is_subscribe", jsonObject.getString("is_subscribe")).apply();
                        // is_login "1" and normal_social "0" are set locally rather than taken
                        // from the reply. The social requests write normal_social "1" and the
                        // social profile_pic instead.
                        PreferenceUtil.putData(Signup.this).putString("is_login", "1").apply();
                        PreferenceUtil.putData(Signup.this).putString("profile_pic", "").apply();
                        PreferenceUtil.putData(Signup.this).putString("normal_social", "0").apply();

                        progrssDilogee.hide_diloge();
                        // A stored "language" takes priority over the server's language_flag. Only
                        // when nothing is stored ("") does the server flag decide.
                        String language = PreferenceUtil.getData(Signup.this).getString("language","");
                        if ( language.equalsIgnoreCase("")){

                            if (jsonObject.getString("language_flag").equalsIgnoreCase("1")){

                                Resources res = getResources();
                                String countryCode = res.getConfiguration().locale.getCountry();
                                String data = new String(countryCode);

                                String lan_locale = "en";
                                DisplayMetrics dm = res.getDisplayMetrics();
                                android.content.res.Configuration conf = res.getConfiguration();
                                // Changing the locale and calling updateConfiguration makes later
                                // string lookups on these Resources use the chosen language. That
                                // is why the signupSuccess toast below already appears in it.
                                conf.locale = new Locale(lan_locale.toLowerCase());
                                res.updateConfiguration(conf, dm);
                                // Values: "1" selects the "en" locale and "2" selects "fr". Any
                                // other server flag leaves both the locale and the "language"
                                // preference unchanged.
                                PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();

                            }
                            else if (jsonObject.getString("language_flag").equalsIgnoreCase("2")){

                                Resources res = getResources();
                                String countryCode = res.getConfiguration().locale.getCountry();
                                String data = new String(countryCode);

                                String lan_locale = "fr";
                                DisplayMetrics dm = res.getDisplayMetrics();
                                android.content.res.Configuration conf = res.getConfiguration();
                                conf.locale = new Locale(lan_locale.toLowerCase());
                                res.updateConfiguration(conf, dm);
                                PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                            }

                        }else if (language.equalsIgnoreCase("1")) {

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "en";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();


                        }else if (language.equalsIgnoreCase("2")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "fr";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                        }
                        // The value is read again because the branches above may have just written
                        // it. Example: nothing stored and server flag "2" makes lan_flag "2", so
                        // Select_lan_api("2") runs; an unknown server flag leaves lan_flag as "",
                        // which also goes to Select_lan_api.
                        String lan_flag = PreferenceUtil.getData(Signup.this).getString("language","");

                        if (lan_flag.equalsIgnoreCase("1")) {

                            Toast.makeText(Signup.this, getString(R.string.signupSuccess), Toast.LENGTH_SHORT).show();
                            // login_prosess stages written in this activity: 1 on the way to
                            // Select_Language, 2 after the language update, 3 after a social
                            // sign-in that opens MainActivity.
                            PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 1).apply();

                            // NEW_TASK together with CLEAR_TASK empties the task before
                            // Select_Language starts, so Back cannot reach this screen or any
                            // earlier one.
                            startActivity(new Intent(getApplicationContext(), Select_Language.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            Signup.this.finish();

                        }
                        else
                        {
                            Select_lan_api(lan_flag);
                        }

                    }
                    else
                    {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Signup.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex){
                    String j = ex.getMessage();
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String g = error.getMessage();
                progrssDilogee.hide_diloge();
            }
        }){

            // Returns an empty map, so the request carries only Volley's own headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };


        // Each attempt may wait up to 20000 ms. retry rethrows the error it receives, so Volley
        // makes no second attempt and the error listener runs after the first failure. The other
        // three requests use the same policy.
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
        // A new RequestQueue is created for each call, and the request is queued on it at once.
        RequestQueue requestQueue = Volley.newRequestQueue(Signup.this);
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Sends the chosen language to Base_Url + "editLanguage". It authenticates with the
     * security_key and user_id that Signup_api has just stored, so it must run only after those
     * writes. Both server outcomes continue to SelectCategory; bad JSON or a network error only
     * hides the dialog and leaves the user here.
     */
    private void Select_lan_api(String lan_flag){

        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(Signup.this);
        progrssDilogee.show_dialog();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // The stored "security_key" is sent under the body key "api_key". Both values fall
            // back to "" if the preferences are empty.
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("language_flag",lan_flag);

        }catch (JSONException ex){
            String j = ex.getMessage();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url)+"editLanguage", jsonObject, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {

                    if (response.getString("status").equalsIgnoreCase("1")){

                        JSONObject j1 = response.getJSONObject("data");
                        // The server's selectedLanguage replaces the language_flag saved from the
                        // sign-up reply, and it also decides the locale below.
                        PreferenceUtil.putData(Signup.this).putString("language_flag", j1.getString("selectedLanguage")).apply();

                        progrssDilogee.hide_diloge();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 2).apply();

                        if (j1.getString("selectedLanguage").equalsIgnoreCase("1")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "en";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();

                        }
                        else if (j1.getString("selectedLanguage").equalsIgnoreCase("2")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "fr";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                        }

                        // Unlike the Select_Language start, no flags are set, so earlier
                        // activities stay in the task beneath SelectCategory.
                        startActivity(new Intent(getApplicationContext(), SelectCategory.class));
                        Signup.this.finish();
                    }
                    else
                    {
                        progrssDilogee.hide_diloge();
                        // A non-1 status still marks stage 2 and opens SelectCategory. The toast
                        // is shown after finish, which works because a toast is not tied to this
                        // activity's window.
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 2).apply();

                        startActivity(new Intent(getApplicationContext(), SelectCategory.class));
                        Signup.this.finish();
                        Toast.makeText(Signup.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex)
                {
                    String j = ex.getMessage();
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String g = error.getMessage();
                progrssDilogee.hide_diloge();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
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
        RequestQueue requestQueue = Volley.newRequestQueue(Signup.this);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Social sign-up request to Base_Url + "socialMediaSignUp". It uses the shared social fields
     * plus login_type and social_id. Status "1" stores the profile and goes to Select_Language;
     * status "4" hands the same identity to Login_api_social; any other status shows the message.
     */
    private void  Signup_api_social(){

        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(Signup.this);
        progrssDilogee.show_dialog();


        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key",PreferenceUtil.Apikey);
            jsonObject.put("email_id",user_email);
            jsonObject.put("name",user_name);
            // login_type is put as a number (1 or 2), while device_type is sent as the string "1".
            jsonObject.put("login_type",login_type);
            jsonObject.put("device_type","1");
            jsonObject.put("device_id",device_id);
            jsonObject.put("token",PreferenceUtil.getData(getApplicationContext()).getString("token",""));
            jsonObject.put("social_id",id);

        }
        catch (JSONException ex)
        {
            String j = ex.getMessage();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,  getResources().getString(R.string.Base_Url)+"socialMediaSignUp", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    if (response.getString("status").equalsIgnoreCase("1")){

                        JSONObject jsonObject = response.getJSONObject("data");
                        PreferenceUtil.putData(Signup.this).putString("user_id", jsonObject.getString("user_id")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_full_name", jsonObject.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_status", jsonObject.getString("user_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_image", jsonObject.getString("user_image")).apply();
                        PreferenceUtil.putData(Signup.this).putString("noti_status", jsonObject.getString("noti_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("language_flag", jsonObject.getString("language_flag")).apply();
                        PreferenceUtil.putData(Signup.this).putString("login_type", jsonObject.getString("login_type")).apply();
                        PreferenceUtil.putData(Signup.this).putString("email", jsonObject.getString("email")).apply();
                        PreferenceUtil.putData(Signup.this).putString("security_key", jsonObject.getString("security_key")).apply();
                        PreferenceUtil.putData(Signup.this).putString("is_subscribe", jsonObject.getString("is_subscribe")).apply();
                        PreferenceUtil.putData(Signup.this).putString("is_login", "1").apply();
                        PreferenceUtil.putData(Signup.this).putString("profile_pic", profile_pic).apply();
                        PreferenceUtil.putData(Signup.this).putString("normal_social", "1").apply();
                        // Stores the provider's account id under "id" together with the social
                        // profile picture. The email sign-up does neither.
                        PreferenceUtil.putData(getApplicationContext()).putString("id", id).apply();

                        progrssDilogee.hide_diloge();

                        // Here only the server's language_flag decides the locale, and the stored
                        // "language" preference is not consulted. A flag other than "1" or "2"
                        // leaves both unchanged.
                        if (jsonObject.getString("language_flag").equalsIgnoreCase("1")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "en";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();

                        }
                        else if (jsonObject.getString("language_flag").equalsIgnoreCase("2")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "fr";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                        }

                        Toast.makeText(Signup.this, getString(R.string.signupSuccess), Toast.LENGTH_SHORT).show();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 1).apply();

                        // CLEAR_TOP removes only activities above an existing Select_Language
                        // instance. It does not empty the task the way the email path's NEW_TASK
                        // and CLEAR_TASK do.
                        startActivity(new Intent(getApplicationContext(), Select_Language.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        Signup.this.finish();
                    }
                    else if (response.getString("status").equalsIgnoreCase("4"))
                    {
                        progrssDilogee.hide_diloge();
                        Login_api_social();
                    }
                    else
                    {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Signup.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex){
                    String j = ex.getMessage();

                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String g = error.getMessage();
                progrssDilogee.hide_diloge();

            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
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
        RequestQueue requestQueue = Volley.newRequestQueue(Signup.this);
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Social sign-in to Base_Url + "socialMediaSignIn". The body is the social sign-up body
     * without "name". On status "1" it stores the profile like the sign-up does, sets stage 3 and
     * opens MainActivity directly, skipping the language and category screens.
     */
    private void  Login_api_social(){

        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(Signup.this);
        progrssDilogee.show_dialog();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key",PreferenceUtil.Apikey);
            jsonObject.put("email_id",user_email);
            jsonObject.put("login_type",login_type);
            jsonObject.put("device_type","1");
            jsonObject.put("device_id",device_id);
            jsonObject.put("token",PreferenceUtil.getData(getApplicationContext()).getString("token",""));
            jsonObject.put("social_id",id);

        }
        catch (JSONException ex)
        {
            String j = ex.getMessage();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,  getResources().getString(R.string.Base_Url)+"socialMediaSignIn", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    if (response.getString("status").equalsIgnoreCase("1")){

                        JSONObject jsonObject = response.getJSONObject("data");
                        PreferenceUtil.putData(Signup.this).putString("user_id", jsonObject.getString("user_id")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_full_name", jsonObject.getString("user_full_name")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_status", jsonObject.getString("user_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("user_image", jsonObject.getString("user_image")).apply();
                        PreferenceUtil.putData(Signup.this).putString("noti_status", jsonObject.getString("noti_status")).apply();
                        PreferenceUtil.putData(Signup.this).putString("language_flag", jsonObject.getString("language_flag")).apply();
                        PreferenceUtil.putData(Signup.this).putString("login_type", jsonObject.getString("login_type")).apply();
                        PreferenceUtil.putData(Signup.this).putString("email", jsonObject.getString("email")).apply();
                        PreferenceUtil.putData(Signup.this).putString("security_key", jsonObject.getString("security_key")).apply();
                        PreferenceUtil.putData(Signup.this).putString("is_subscribe", jsonObject.getString("is_subscribe")).apply();
                        PreferenceUtil.putData(Signup.this).putString("is_login", "1").apply();
                        PreferenceUtil.putData(Signup.this).putString("profile_pic", profile_pic).apply();
                        PreferenceUtil.putData(Signup.this).putString("normal_social", "1").apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("id", id).apply();

                        progrssDilogee.hide_diloge();

                        if (jsonObject.getString("language_flag").equalsIgnoreCase("1")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "en";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();

                        }
                        else if (jsonObject.getString("language_flag").equalsIgnoreCase("2")){

                            Resources res = getResources();
                            String countryCode = res.getConfiguration().locale.getCountry();
                            String data = new String(countryCode);

                            String lan_locale = "fr";
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lan_locale.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                        }

                        // Shown after the locale change above, so signinSuccess resolves in the
                        // language just applied.
                        Toast.makeText(Signup.this, getString(R.string.signinSuccess), Toast.LENGTH_SHORT).show();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 3).apply();
                        // "selectcat" is reset to an empty string during sign-in, alongside
                        // login_prosess 3.
                        PreferenceUtil.putData(getApplicationContext()).putString("selectcat", "").apply();

                        startActivity(new Intent(getApplicationContext(), MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        Signup.this.finish();
                    }

                    else
                    {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Signup.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex){
                    String j = ex.getMessage();

                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String g = error.getMessage();
                progrssDilogee.hide_diloge();

            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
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
        RequestQueue requestQueue = Volley.newRequestQueue(Signup.this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Subscribes to the "news" topic and caches the current Firebase token under "token" for the
     * request bodies. getToken can return null before a token has been generated, and in that case
     * null is what is handed to putString.
     */
    private void subscribeToPushService() {

        FirebaseMessaging.getInstance().subscribeToTopic("news");
        String token = FirebaseInstanceId.getInstance().getToken();
        PreferenceUtil.putData(getApplicationContext()).putString("token", token).apply();
    }

    /**
     * PreferenceUtil.login_opened_in_app is a static flag. A value of 1 means this screen just
     * closes and the flag is reset to 0, so the next back press takes the other branch. Any other
     * value opens Login_Signup before closing.
     */
    @Override
    public void onBackPressed() {

        if (PreferenceUtil.login_opened_in_app == 1)
        {
            finish();
            PreferenceUtil.login_opened_in_app = 0;
        }
        else
        {
            startActivity(new Intent(getApplicationContext(), Login_Signup.class));
            finish();
        }
    }
}
