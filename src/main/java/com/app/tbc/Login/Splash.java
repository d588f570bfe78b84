/*
 * Runs the startup sequence: checks connectivity, obtains five runtime permissions, registers the
 * device as a guest, refreshes subscription state for logged-in users, loads app settings and
 * routes to the screen that matches the stored login stage. Control passes from onCreate to
 * getPermission, through onRequestPermissionsResult when a prompt is needed, to callInit. callInit
 * fires guestUSer and then either getSubscribe, whose callbacks call getSplash, or getSplash
 * directly. getSplash copies the server's app_details into preferences and, after a 1000 ms delay
 * on handler, opens Select_Language, SelectCategory, MainActivity or Login_Signup depending on
 * is_login and login_prosess. A refused status from any of the three requests shows the server
 * message and finishes the activity.
 */
package com.app.tbc.Login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    /**
     * Created with the activity on the main thread; getSplash posts its delayed navigation to it.
     */
    Handler handler = new Handler();
    public static int REQUEST_PERMISSIONS = 123;
    /**
     * Set by callInit just before guestUSer puts it into the request body.
     */
    String device_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        // Without a connection only a toast shows; no permission check or request follows, so the
        // startup chain does not begin.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            getPermission();
        } else {
            Toast.makeText(Splash.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not there is a connection; it only writes to the log.
        printKeyHash();

    }

    private void getPermission() {
        // Continues at once only when all five are already granted; a single missing one leads to
        // the request below.
        if (ActivityCompat.checkSelfPermission(Splash.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Splash.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Splash.this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Splash.this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {

            callInit();
        } else {
            // requestPermissions exists only from API 23; on older versions the checks above
            // reflect the grants made at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissionsArrays = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.VIBRATE,
                };
                // REQUEST_PERMISSIONS is the request code for this batch of five, matched in
                // onRequestPermissionsResult.
                requestPermissions(permissionsArrays, REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode == REQUEST_PERMISSIONS) {
                // Indexes 0 to 4 follow the order of permissionsArrays. A shorter result array, as
                // when the request is interrupted, throws into the catch, which asks again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED) {

                    callInit();
                } else {
                    // Any denial closes the splash without asking again, so callInit only ever runs
                    // with all five granted.
                    Toast.makeText(Splash.this, "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception while reading the results, such as an empty grantResults array, goes
            // back through getPermission, which either continues or prompts again.
            getPermission();
        }
    }

    /**
     * Reads the device id, then starts the guest request and the settings chain. guestUSer and the
     * next request run at the same time, so the replies may arrive in either order and either can
     * finish the activity.
     */
    public void callInit() {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Needs READ_PHONE_STATE, which both callers confirm before calling; TelephonyManager can
        // still return null here.
        device_id = mngr.getDeviceId();
        Log.e("device_id", "" + device_id);

        guestUSer();

        // Logged-in users refresh is_subscribe first, and getSubscribe's callbacks then call
        // getSplash; guests go straight to the settings load.
        if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
            getSubscribe();

        } else {
            getSplash();

        }

    }

    /**
     * Logs a base64 SHA digest of each signing certificate and returns the last one, or null when
     * the lookup fails. With Base64.DEFAULT a 20-byte SHA-1 digest becomes 28 characters plus a
     * trailing line break.
     */
    public String printKeyHash() {

        String key = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            Log.e("Package Name=", getApplicationContext().getPackageName());

            // Runs once per signing certificate; key is overwritten each time, so only the last
            // digest is returned.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                Log.e("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        return key;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Fetches app settings using the fixed PreferenceUtil.Apikey. On status "1" it copies the
     * first entry of app_details into preferences under splash_-prefixed keys and then routes;
     * other screens can read those keys later.
     */
    private void getSplash() {

        JSONObject jsonObjectForLoginDetails = null;
        try {
            jsonObjectForLoginDetails = new JSONObject();
            jsonObjectForLoginDetails.put("first_key", PreferenceUtil.Apikey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject jsonObj = jsonObjectForLoginDetails;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "getSplash", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_getsplash", response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                JSONArray result = response.getJSONArray("app_details");
                                // Only index 0 is read; an empty array or any missing field throws
                                // JSONException, which is only logged, so the splash stays open
                                // without navigating.
                                JSONObject jsonObject = result.getJSONObject(0);
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_id", jsonObject.getString("app_id")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_vs_common_url", jsonObject.getString("app_vs_common_url")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_maintenance", jsonObject.getString("app_maintenance")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_maintenance_msg", jsonObject.getString("app_maintenance_msg")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_maintenance_msg_swahili", jsonObject.getString("app_maintenance_msg_swahili")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_current_version", jsonObject.getString("app_current_version")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_update_msg", jsonObject.getString("app_update_msg")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_update_msg_swahili", jsonObject.getString("app_update_msg_swahili")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_app_tag", jsonObject.getString("app_app_tag")).apply();
                                PreferenceUtil.putData(Splash.this.getApplicationContext()).putString("splash_app_secrect_tag", jsonObject.getString("app_secrect_tag")).apply();

                                // Routing by is_login and login_prosess: for a logged-in user,
                                // stage 1 goes to Select_Language, 2 to SelectCategory and 3 to
                                // MainActivity, and any other stage, such as the default 0, posts
                                // no navigation. A guest at stage 1 or 2 goes the same way, and
                                // any other stage goes to Login_Signup.
                                if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                                    if (PreferenceUtil.getData(getApplicationContext()).getInt("login_prosess", 0) == 1) {
                                        // The 1000 ms delay keeps the splash on screen briefly,
                                        // and finish removes it so Back from the next screen does
                                        // not return here.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), Select_Language.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);

                                    } else if (PreferenceUtil.getData(getApplicationContext()).getInt("login_prosess", 0) == 2) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Logged-in users at stages 2 and 3 have their
                                                // stored language applied through
                                                // MainActivity.change_Language before the next
                                                // screen opens; stage 1 does not, and
                                                // Select_Language sets English itself in onCreate.
                                                MainActivity.change_Language(Splash.this);
                                                Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);
                                    } else if (PreferenceUtil.getData(getApplicationContext()).getInt("login_prosess", 0) == 3) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.change_Language(Splash.this);
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);

                                    }
                                } else {
                                    // Guests reach the next screen without the change_Language
                                    // call used on the logged-in path.
                                    if (PreferenceUtil.getData(getApplicationContext()).getInt("login_prosess", 0) == 1) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), Select_Language.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);

                                    } else if (PreferenceUtil.getData(getApplicationContext()).getInt("login_prosess", 0) == 2) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), Login_Signup.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);

                                    }
                                }
                            } else {

                                // A refused settings load shows the server message and closes the
                                // app from the splash.
                                Toast.makeText(Splash.this, "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, so the splash stays without navigating.
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt may wait 20000 ms; retry rethrows, so a failure goes straight to
        // onErrorResponse without a second attempt.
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

        // A fresh RequestQueue for this request, as in the other calls in this class.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Registers this device as a guest with device_type "1", the device_id set in callInit and the
     * stored token, which is an empty string when none is saved. Only a refused status changes
     * anything: it shows the message and finishes the activity, while success and network errors
     * are only logged.
     */
    private void guestUSer() {

        JSONObject jsonObjectForLoginDetails = null;
        try {
            jsonObjectForLoginDetails = new JSONObject();
            jsonObjectForLoginDetails.put("first_key", PreferenceUtil.Apikey);
            jsonObjectForLoginDetails.put("device_type", "1");
            jsonObjectForLoginDetails.put("device_id", device_id);

            jsonObjectForLoginDetails.put("token", PreferenceUtil.getData(getApplicationContext()).getString("token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject jsonObj = jsonObjectForLoginDetails;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "guestUserLogin", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_getsplash", response.toString());
                        try {
                            if (!response.getString("status").equalsIgnoreCase("1")) {

                                Toast.makeText(Splash.this, "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Same single-attempt policy as the other requests: 20000 ms per attempt, and retry
        // rethrows the error.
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
     * Asks checkIsSubscribe about the logged-in user identified by the stored security_key and
     * user_id, and on status "1" saves the reply's is_subscribe for other screens to read.
     */
    private void getSubscribe() {
        JSONObject jsonObjectForLoginDetails = null;
        try {
            jsonObjectForLoginDetails = new JSONObject();
            jsonObjectForLoginDetails.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObjectForLoginDetails.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject jsonObj = jsonObjectForLoginDetails;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "checkIsSubscribe", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_getSubcribe", response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                PreferenceUtil.putData(Splash.this).putString("is_subscribe", response.getString("is_subscribe")).apply();
                            } else {
                                Toast.makeText(Splash.this, "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            // Reached after either status, so getSplash still runs after a refused
                            // status, even though finish has just been called.
                            getSplash();
                        } catch (JSONException e) {
                            // A parse failure skips getSplash, so no settings load or navigation
                            // follows.
                            e.printStackTrace();


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As after a refused status, the stored is_subscribe stays and the settings load.
                Log.d("VolleyError", "Error: " + error.getMessage());
                getSplash();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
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

        // A new queue again; this request is independent of the guestUSer call that may still be
        // in flight.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

}
