/*
 * Lets the signed-in user change their password. The update button checks the three fields in a
 * fixed order and, when all pass and the device is online, calls changepass_api. That method posts
 * the current and new password with the stored api_key and user_id to the changePassword endpoint.
 * Status 1 shows success and closes the screen, status 400 hands off to
 * PreferenceUtil.returnLogin, and any other status shows the server's message. The progress dialog
 * opened before the request is closed on success, other statuses, JSON failures and network
 * errors.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.app.tbc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {
    private ImageView btn_back;
    private TextView tv_tool_title;
    private EditText current_pass, new_pass, new_con_pass;
    private Button btn_update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Myaccount-> Change Passward Screen");
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.change_password));
        current_pass = (EditText) findViewById(R.id.current_pass);
        new_pass = (EditText) findViewById(R.id.new_pass);
        new_con_pass = (EditText) findViewById(R.id.new_con_pass);
        btn_update = (Button) findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure, so each tap shows one toast. The order is:
                // empty fields, then new equal to current, then confirm differing from new, then
                // length under 6. Example: new "abc" with confirm "abc" passes the matching checks
                // and fails the length check, since 3 < 6.
                if (current_pass.getText().toString().isEmpty()) {
                    Toast.makeText(ChangePassword.this, getString(R.string.enter_current_pass), Toast.LENGTH_SHORT).show();
                } else if (new_pass.getText().toString().isEmpty()) {
                    Toast.makeText(ChangePassword.this, getString(R.string.enter_new_pass), Toast.LENGTH_SHORT).show();
                } else if (new_con_pass.getText().toString().isEmpty()) {
                    Toast.makeText(ChangePassword.this, getString(R.string.enter_cnew_pass), Toast.LENGTH_SHORT).show();
                } else if (current_pass.getText().toString().equals(new_pass.getText().toString())) {
                    Toast.makeText(ChangePassword.this, getString(R.string.current_new_match), Toast.LENGTH_SHORT).show();
                } else if (!new_pass.getText().toString().equals(new_con_pass.getText().toString())) {
                    Toast.makeText(ChangePassword.this, getString(R.string.pass_not_match), Toast.LENGTH_SHORT).show();
                } else if (new_pass.getText().toString().length() < 6) {
                    Toast.makeText(ChangePassword.this, getString(R.string.passvalidation), Toast.LENGTH_SHORT).show();
                } else if (new_con_pass.getText().toString().length() < 6) {
                    Toast.makeText(ChangePassword.this, getString(R.string.passvalidation), Toast.LENGTH_SHORT).show();
                } else {
                    // Connectivity is checked only after every field check has passed, so offline
                    // taps still get validation messages first.
                    if (InternetConnection
                            .checkConnection(getApplicationContext())) {
                        changepass_api();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.nointernet),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void changepass_api() {
        // The dialog is built with this activity before the static show_dialog call; the static
        // hide_diloge calls in the callbacks close it.
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        ProgrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key",
                    PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id",
                    PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));

            // Both passwords are trimmed of surrounding whitespace before being sent.
            jsonObject.put("current_password", current_pass.getText().toString().trim());
            jsonObject.put("new_password", new_pass.getText().toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest volleyRequest = new JsonObjectRequest(
                Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "changePassword",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override

            public void onResponse(JSONObject responce) {
                // The full response is logged at error level under "respo_changepass".
                Log.e("respo_changepass", responce.toString());

                try {
                    // Status "1" is success, "400" goes to PreferenceUtil.returnLogin without
                    // closing the dialog here, and any other status shows the server's "message"
                    // field.
                    if (responce.getString("status").equalsIgnoreCase("1")) {
                        ProgrssDilogee.hide_diloge();
                        Toast.makeText(ChangePassword.this,
                                getString(R.string.passchange_success), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    } else if (responce.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(ChangePassword.this);
                    } else {
                        ProgrssDilogee.hide_diloge();
                        Toast.makeText(ChangePassword.this,
                                responce.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }

                } catch (JSONException e) {
                    // A response missing "status" or "message" closes the dialog without telling
                    // the user anything.
                    e.printStackTrace();
                    ProgrssDilogee.hide_diloge();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures close the dialog and are only logged; the user sees no toast.
                ProgrssDilogee.hide_diloge();

                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }

        };
        // Same policy as the alerts request: a 20-second timeout, and retry rethrows, so the first
        // failure goes straight to onErrorResponse.
        volleyRequest.setRetryPolicy(new RetryPolicy() {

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
        requestQueue.add(volleyRequest);

    }
}
