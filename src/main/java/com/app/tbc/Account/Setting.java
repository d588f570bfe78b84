/*
 * Shows the settings screen with a back arrow and one notification switch, and keeps that switch
 * in step with a server flag. The switch starts from the stored noti_status preference. When
 * online, each user toggle posts the user's credentials to notificationOnOff, and a reply with
 * status 1 stores the server's noti_status as the new preference. A toggle made offline, or one
 * whose request fails or is rejected, puts the switch back. The listener compares against the
 * stored preference, so those reverts send nothing.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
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
import com.app.tbc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AppCompatActivity {

    private ImageView btn_back;
    private TextView tv_tool_title;
    private Switch switch_notification;
    private String noti_status = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_tool_title.setText(getResources().getString(R.string.setting));

        switch_notification = (Switch) findViewById(R.id.switch_notification);

        // Only a stored value of 1, in any case, turns the switch on; a missing key reads as empty
        // and leaves it off. The state is set before the listener is attached below, so opening
        // the screen sends no request.
        if (PreferenceUtil.getData(getApplicationContext()).getString("noti_status", "").equalsIgnoreCase("1")) {
            switch_notification.setChecked(true);
        } else {
            switch_notification.setChecked(false);
        }

        switch_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // a switch put back to the stored state after a failed request sends nothing
                if (isChecked == PreferenceUtil.getData(getApplicationContext()).getString("noti_status", "").equalsIgnoreCase("1")) {
                    return;
                }

                Toast.makeText(Setting.this, "hiii", Toast.LENGTH_SHORT).show();


                // Example: with noti_status stored as 1, the user turns the switch off, so
                // isChecked is false and differs from the stored state. Offline, the switch is set
                // back on. The listener then fires with true, matches the stored 1 and returns, so
                // only one toast is shown and no request is sent.
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    notification_flag_api(isChecked);
                } else {
                    // no connection: revert the switch to its previous state
                    if (isChecked) {
                        switch_notification.setChecked(false);
                    } else {
                        switch_notification.setChecked(true);
                    }
                    Toast.makeText(Setting.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Myaccount-> Setting Screen");
    }

    /**
     * Posts the stored api key and user id with notification_off set to the stored noti_status,
     * which at this point still holds the state from before the toggle. flag_whenclick is the new
     * switch state and is read only to undo the toggle when the call does not succeed.
     */
    private void notification_flag_api(final boolean flag_whenclick) {

        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();

            jsonObject.put("api_key", PreferenceUtil.getData(Setting.this).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(Setting.this).getString("user_id", ""));
            jsonObject.put("notification_off", PreferenceUtil.getData(getApplicationContext()).getString("noti_status", ""));
            Log.e("responce", jsonObject.toString());

        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest notificationRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "notificationOnOff", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.e("respo_notification_flag", response.toString());

                try {
                    // Status 1 stores data.noti_status from the reply, so later toggles compare
                    // against the server's value. Status 400 hands the user to returnLogin, and
                    // any other status reverts the switch and shows the server's message. A reply
                    // without status, or without data on success, throws JSONException, which is
                    // only printed, so the switch keeps the user's choice and no preference
                    // changes.
                    if (response.getString("status").equalsIgnoreCase("1")) {

                        JSONObject jsonObject = response.getJSONObject("data");

                        PreferenceUtil.putData(Setting.this).putString("noti_status", jsonObject.getString("noti_status")).apply();
                    }else if(response.getString("status").equalsIgnoreCase("400")){

                        PreferenceUtil.returnLogin(Setting.this);

                    }else {
                        // request failed: revert the switch to its previous state
                        if(flag_whenclick){
                            // Setting the switch back fires the listener again, but the new state
                            // now equals the unchanged stored flag, so that call returns at once.
                            switch_notification.setChecked(false);
                        }else {
                            switch_notification.setChecked(true);
                        }

                        Toast.makeText(Setting.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                // request failed: revert the switch to its previous state
                if(flag_whenclick){
                    switch_notification.setChecked(false);
                }else {
                    switch_notification.setChecked(true);
                }
                Toast.makeText(Setting.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are added; the credentials travel only in the JSON body.
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // retry rethrows every error, so Volley makes a single attempt with a 20000 ms timeout and
        // then calls the error listener. The 20000 returned as the retry count never leads to a
        // repeat.
        notificationRequest.setRetryPolicy(new RetryPolicy() {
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
        // A new RequestQueue is created for each toggle rather than one being shared.
        RequestQueue requestQueue = Volley.newRequestQueue(Setting.this);
        requestQueue.add(notificationRequest);

    }
}
