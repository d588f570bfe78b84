/*
 * Asks for a password reset by email. onClick sends the three buttons down different paths. The
 * change button checks that the email field is not empty, that the address is well-formed and that
 * there is a connection, in that order, then calls Forgot_Pass. Close and sign-up both leave the
 * screen. Forgot_Pass shows a progress dialog, builds a JSON body with the app key and the trimmed
 * email, and queues a Volley POST to the forgotPassword endpoint. A status of "1" shows the server
 * message and finishes the activity; any other status shows the message and keeps the screen open.
 */
package com.app.tbc.Login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.app.tbc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in init and then compared by reference in onClick to tell which one was
 * tapped.
 */
public class Forgot_Password extends AppCompatActivity implements View.OnClickListener {
    private EditText et_forgot_email;
    private ImageView btn_close;
    private LinearLayout btn_change, btn_signup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot__password);
        init();
    }

    private void init() {
        et_forgot_email = (EditText) findViewById(R.id.et_forgot_email);
        btn_close = (ImageView) findViewById(R.id.btn_close);
        btn_change = (LinearLayout) findViewById(R.id.btn_change);
        btn_signup = (LinearLayout) findViewById(R.id.btn_signup);
        btn_close.setOnClickListener(this);
        btn_change.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Forgot Password Screen");
    }

    @Override
    public void onClick(View v) {
        // The emptiness test runs on the untrimmed text but validation uses the trimmed text, so a
        // field of only spaces passes the first check and is then rejected by isValidEmaillId with
        // the wrong-email message.
        if (btn_change == v) {
            if (!et_forgot_email.getText().toString().isEmpty()) {
                if (PreferenceUtil.isValidEmaillId(et_forgot_email.getText().toString().trim())) {
                    if (InternetConnection.checkConnection(Forgot_Password.this)) {
                        Forgot_Pass();
                    } else {
                        Toast.makeText(Forgot_Password.this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Forgot_Password.this, getResources().getString(R.string.wrongemail1), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(Forgot_Password.this, getResources().getString(R.string.emptyemail), Toast.LENGTH_SHORT).show();
            }

        } else if (btn_close == v) {
            // Close goes through the normal back handling, while sign-up below just finishes; both
            // return to whatever activity lies beneath this one.
            onBackPressed();
        } else if (btn_signup == v) {
            finish();
        }
    }

    private void Forgot_Pass() {
        // A fresh dialog is made for each request; every callback path below hides it, otherwise
        // it would stay on screen after the request ends.
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();

        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("first_key", PreferenceUtil.Apikey);
            json.put("email_id", et_forgot_email.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is the Base_Url string resource with "forgotPassword" appended, and Volley
        // delivers both callbacks on the main thread, so they can show toasts and finish the
        // activity directly.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "forgotPassword", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_forgot", response.toString());
                try {

                    // Status is read as a string and compared ignoring case; if "status" or
                    // "message" is missing, getString throws and the catch below only hides the
                    // dialog, with no toast.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Forgot_Password.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(Forgot_Password.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progrssDilogee.hide_diloge();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error only logs and hides the dialog, so the user sees no
                // message and stays on the form.
                Log.d("VolleyError", "Error: " + error.getMessage());
                progrssDilogee.hide_diloge();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so the request adds no headers of its own.
                Map<String, String> headers = new HashMap<>();
                return headers;
            }
        };
        // Each attempt waits up to 20000 ms, and retry rethrows the error at once, so a timeout or
        // failure ends the request on its first attempt and reaches the error listener.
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
        // A new request queue is created for every call rather than shared.
        RequestQueue requestQueue = Volley.newRequestQueue(Forgot_Password.this);
        requestQueue.add(jsonObjectRequest);
    }

}
