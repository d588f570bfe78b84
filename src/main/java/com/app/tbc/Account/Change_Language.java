/*
 * Lets the user pick one of two interface languages and saves the choice on the server before
 * applying it on the device. The two language labels act as a toggle whose click handler records
 * the pick in select_lan, and init replays the stored language_flag as a click so the screen opens
 * on the current choice. The next button sends select_lan to "editLanguage" only when a connection
 * is found. A status "1" reply writes the server's selectedLanguage into preferences, switches the
 * locale and closes the screen.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.app.tbc.Common.LocaleHelper;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Change_Language extends AppCompatActivity implements View.OnClickListener {

    //    back
    private ImageView btn_back;
    private TextView tv_tool_title, tv_lan_english, tv_lan_swahlii;
    private Button btn_next;
    /**
     * Holds the pending choice, "1" or "2", that is sent as language_flag; init overwrites this
     * default by simulating a click on one of the labels.
     */
    private String select_lan = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change__language);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Change_Language.this.finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.change_language));
        init();
    }


    private void init() {
        btn_next = (Button) findViewById(R.id.btn_next);
        tv_lan_swahlii = (TextView) findViewById(R.id.tv_lan_swahlii);
        tv_lan_english = (TextView) findViewById(R.id.tv_lan_english);

        btn_next.setOnClickListener(this);
        tv_lan_swahlii.setOnClickListener(this);
        tv_lan_english.setOnClickListener(this);

        // Replaying a click instead of setting colours here keeps select_lan and the highlight in
        // step through one code path. Any stored value other than "1", including an empty or
        // missing flag, selects the second label and so sets "2".
        if (PreferenceUtil.getData(getApplicationContext()).getString("language_flag", "").equalsIgnoreCase("1")) {
            tv_lan_english.performClick();
        } else {
            tv_lan_swahlii.performClick();
        }
    }


    //    click
    @Override
    public void onClick(View view) {
        // All three clickable views share this listener, so the view identity picks the branch;
        // without a connection nothing is sent and the choice stays only on screen.
        if (view == btn_next) {
            if (InternetConnection.checkConnection(getApplicationContext())) {
                Select_lan_api();
            } else {
                Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        } else if (view == tv_lan_english) {
            // The left label gets the solid drawable and white text while the right one gets the
            // border drawable and sky_blue text, marking which option is active.
            select_lan = "1";
            tv_lan_english.setBackgroundResource(R.drawable.blue_left_solid);
            tv_lan_swahlii.setBackgroundResource(R.drawable.blue_right_border);
            tv_lan_english.setTextColor(getResources().getColor(R.color.white));
            tv_lan_swahlii.setTextColor(getResources().getColor(R.color.sky_blue));
        } else if (view == tv_lan_swahlii) {
            // Mirror of the first branch: the right label becomes solid with white text and the
            // left one becomes bordered.
            select_lan = "2";
            tv_lan_english.setBackgroundResource(R.drawable.blue_left_border);
            tv_lan_swahlii.setBackgroundResource(R.drawable.blue_right_solid);
            tv_lan_english.setTextColor(getResources().getColor(R.color.sky_blue));
            tv_lan_swahlii.setTextColor(getResources().getColor(R.color.white));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        BaseApplication.getInstance().trackScreenView("Myaccount-> Change language Screen");

    }

    // language service
    private void Select_lan_api() {

        // The final local is what the response and error callbacks use to hide the dialog once the
        // request ends.
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        ProgrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // The key and user id come from saved preferences and default to empty strings when
            // absent, so the request is still sent and the server's status decides the outcome.
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("language_flag", select_lan);
            Log.e("responce", "language_flag=" + select_lan);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // POST to Base_Url plus "editLanguage" with the JSON body built above; both listeners run
        // on the main thread, so they can touch views and finish the activity.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "editLanguage",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respo_change_lang", response.toString());
                        try {
                            // Status is compared as text, ignoring case: "1" success, "0" failure
                            // toast, "400" back to login, any other value shows the server's
                            // message.
                            if (response.getString("status").equalsIgnoreCase("1")) {

                                JSONObject jsonObject1 = response.getJSONObject("data");
                                // The stored flag is taken from the reply's selectedLanguage, not
                                // from select_lan, so preferences follow what the server accepted.
                                PreferenceUtil.putData(Change_Language.this).putString("language_flag", jsonObject1.getString("selectedLanguage")).apply();
                                progrssDilogee.hide_diloge();
                                // Sets a static field on EditProfile before the locale changes and
                                // the screen closes.
                                EditProfile.flag_update_lang = 1;
                                // Only "1" maps to locale "en" and "2" to locale "fr"; any other
                                // selectedLanguage still updates language_flag but leaves the
                                // locale and the "language" preference unchanged.
                                if (jsonObject1.getString("selectedLanguage").equalsIgnoreCase("1")) {
                                    LocaleHelper.setLocale(Change_Language.this, "en");
                                    PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();
                                } else if (jsonObject1.getString("selectedLanguage").equalsIgnoreCase("2")) {
                                    LocaleHelper.setLocale(Change_Language.this, "fr");
                                    PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();
                                }
                                // The activity closes after every status "1" reply, whichever
                                // branch above ran.
                                finish();
                            } else if (response.getString("status").equalsIgnoreCase("0")) {
                                progrssDilogee.hide_diloge();
                                Toast.makeText(Change_Language.this, getString(R.string.fchage_lang), Toast.LENGTH_SHORT).show();
                            } else if (response.getString("status").equalsIgnoreCase("400")) {
                                // Hands over to PreferenceUtil.returnLogin.
                                PreferenceUtil.returnLogin(Change_Language.this);
                            } else {
                                progrssDilogee.hide_diloge();
                                Toast.makeText(Change_Language.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progrssDilogee.hide_diloge();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                progrssDilogee.hide_diloge();
            }
        }) {
            // Returns an empty map, so no headers beyond Volley's defaults are added.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        // Each attempt waits up to 20 seconds, and retry rethrows the error it receives, so the
        // first timeout or failure goes straight to the error listener with no second attempt.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A fresh queue is created for this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(Change_Language.this);
        requestQueue.add(jsonObjectRequest);

    }

}
