/*
 * Lets a user pick one of two interface languages during signup and then moves them on to
 * SelectCategory. The screen opens in English. Tapping either language option restyles the
 * two-part toggle, records the choice in select_lan and reloads the visible labels under the new
 * locale. Next with the first option applies English on the device and continues. Next with the
 * second option needs a connection and posts the choice to the editLanguage endpoint, whose reply
 * decides the stored language and locale before continuing. Both Next routes store login_prosess
 * as 2, which Splash reads to resume at SelectCategory on a later start.
 */
package com.app.tbc.Login;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Select_Language extends AppCompatActivity implements View.OnClickListener {
    private Button btn_next;
    private TextView tv_lan_swahlii, tv_lan_english, tvv_choose_lan, tv_youcan;
    /**
     * Language code sent to the server: "1" for the English option and "2" for the other one. It
     * starts at "1" to match the English locale set in onCreate, so Next without any tap takes the
     * on-device English path.
     */
    private String select_lan = "1";
    private TextView btn_skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select__language);
        init();
        // setContentView has already inflated the layout before this call, so the four labels are
        // set again below to pick up the strings under the locale just passed to LocaleHelper.
        LocaleHelper.setLocale(Select_Language.this, "en");

      btn_skip.setText(getResources().getString(R.string.skip));
        tvv_choose_lan.setText(getResources().getString(R.string.choos_language));
        tv_youcan.setText(getResources().getString(R.string.you_can_change));
        btn_next.setText(getResources().getString(R.string.next));

    }

    /**
     * Binds the views and makes this activity the one click listener for all four, so onClick
     * tells them apart by comparing the View reference.
     */
    private void init() {
        btn_next = (Button) findViewById(R.id.btn_next);
        tv_lan_swahlii = (TextView) findViewById(R.id.tv_lan_swahlii);
        tv_lan_english = (TextView) findViewById(R.id.tv_lan_english);
        tvv_choose_lan = (TextView) findViewById(R.id.tvv_choose_lan);
        tv_youcan = (TextView) findViewById(R.id.tv_youcan);
        btn_skip = (TextView) findViewById(R.id.btn_skip);

        btn_next.setOnClickListener(this);
        tv_lan_swahlii.setOnClickListener(this);
        tv_lan_english.setOnClickListener(this);
        btn_skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Next: a choice of "2" must be confirmed by the server first; any other value is applied
        // on the device without a request.
        if (v == btn_next) {
            if (select_lan.equalsIgnoreCase("2")) {
                // Without a connection only a toast shows and the screen stays, so the user can
                // try again or switch to the English option.
                if (InternetConnection.checkConnection(getApplicationContext())) {

                    Select_lan_api();
                } else {
                    Toast.makeText(Select_Language.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Switches the app resources to English by changing the locale on the current
                // Configuration and pushing it back with updateConfiguration; sourceString, the
                // previous country, is only logged.
                Resources res = getResources();
                Configuration conf = null;
                DisplayMetrics dm = res.getDisplayMetrics();
                conf = res.getConfiguration();
                String sourceString = res.getConfiguration().locale.getCountry();
                Log.i("Current", sourceString);
                String localeString = "en";
                conf.locale = new Locale(localeString.toLowerCase());
                res.updateConfiguration(conf, dm);
                // Stage 2 makes Splash route straight to SelectCategory on the next start instead
                // of back to this screen.
                PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 2).apply();
                Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
                startActivity(intent);
                // finish drops this screen, so Back from SelectCategory does not return here.
                finish();
            }
        } else if (v == tv_lan_english) {
            // The selected option gets the solid drawable and white text, and the other gets the
            // border drawable and sky blue text, so exactly one side reads as chosen.
            select_lan = "1";
            tv_lan_english.setBackgroundResource(R.drawable.blue_left_solid);
            tv_lan_swahlii.setBackgroundResource(R.drawable.blue_right_border);
            tv_lan_english.setTextColor(getResources().getColor(R.color.white));
            tv_lan_swahlii.setTextColor(getResources().getColor(R.color.sky_blue));

            // Locale first, then the labels, so getString returns the text for the newly applied
            // locale.
            LocaleHelper.setLocale(Select_Language.this, "en");
            btn_skip.setText(getResources().getString(R.string.skip));
            tvv_choose_lan.setText(getResources().getString(R.string.choos_language));
            tv_youcan.setText(getResources().getString(R.string.you_can_change));
            btn_next.setText(getResources().getString(R.string.next));

        } else if (v == tv_lan_swahlii) {
            select_lan = "2";
            tv_lan_english.setBackgroundResource(R.drawable.blue_left_border);
            tv_lan_swahlii.setBackgroundResource(R.drawable.blue_right_solid);
            tv_lan_english.setTextColor(getResources().getColor(R.color.sky_blue));
            tv_lan_swahlii.setTextColor(getResources().getColor(R.color.white));

            // "fr" is the tag passed for this option; Select_lan_api applies the same tag when the
            // server confirms selectedLanguage "2".
            LocaleHelper.setLocale(Select_Language.this, "fr");
            btn_skip.setText(getResources().getString(R.string.skip));
            tvv_choose_lan.setText(getResources().getString(R.string.choos_language));
            tv_youcan.setText(getResources().getString(R.string.you_can_change));
            btn_next.setText(getResources().getString(R.string.next));

        } else if (v == btn_skip) {
            // Unlike Next, Skip writes no login_prosess and does not finish, so this screen stays
            // beneath SelectCategory.
            Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
            startActivity(intent);

        }
    }

    /**
     * Posts the choice to editLanguage with the stored security_key and user_id, keeping a
     * progress dialog up until a reply, a parse failure or a network error closes it.
     */
    private void Select_lan_api() {
        final ProgrssDilogee pd = new ProgrssDilogee(Select_Language.this);
        pd.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Missing preferences are sent as empty strings rather than leaving the keys out.
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("language_flag", select_lan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonModulesRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "editLanguage", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_select_lan", response.toString());
                try {
                    // On status "1" the server's selectedLanguage, not the local select_lan,
                    // decides what is stored and which locale is applied.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jsonobj = response.getJSONObject("data");
                        // Stored under language_flag for any value; the separate language key is
                        // written below only when the value is "1" or "2".
                        PreferenceUtil.putData(Select_Language.this).putString("language_flag", jsonobj.getString("selectedLanguage")).apply();
                        pd.hide_diloge();
                        // Stage 2 is saved before the locale branch, so a selectedLanguage other
                        // than "1" or "2" still continues to SelectCategory, keeping the current
                        // locale.
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 2).apply();
                        if (jsonobj.getString("selectedLanguage").equalsIgnoreCase("1")) {
                            Resources res = getResources();
                            Configuration conf = null;
                            DisplayMetrics dm = res.getDisplayMetrics();
                            conf = res.getConfiguration();
                            String sourceString = res.getConfiguration().locale.getCountry();
                            Log.i("Current", sourceString);
                            String localeString = "en";
                            conf.locale = new Locale(localeString.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();

                        } else if (jsonobj.getString("selectedLanguage").equalsIgnoreCase("2")) {
                            Resources res = getResources();
                            Configuration conf = null;
                            DisplayMetrics dm = res.getDisplayMetrics();
                            conf = res.getConfiguration();
                            String sourceString = res.getConfiguration().locale.getCountry();
                            Log.i("Current", sourceString);
                            String localeString = "fr";
                            conf.locale = new Locale(localeString.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();

                        }
                        Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
                        startActivity(intent);
                        finish();
                    } else {
                        pd.hide_diloge();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 2).apply();
                        Intent intent = new Intent(getApplicationContext(), SelectCategory.class);
                        startActivity(intent);
                        finish();
                        Toast.makeText(Select_Language.this, "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing key such as status, data or selectedLanguage lands here; the
                    // dialog closes and the user stays on this screen to try again.
                    e.printStackTrace();
                    pd.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only close the dialog, leaving the screen in place so Next can be
                // tapped again.
                Log.d("VolleyError", "Error: " + error.getMessage());
                pd.hide_diloge();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are added; the credentials travel in the JSON body instead.
                Map<String, String> headers = new HashMap<>();
                return headers;
            }
        };

        // Each attempt may wait 20000 ms, and retry rethrows every error, so Volley makes no
        // second attempt and reports the failure to onErrorResponse.
        jsonModulesRequest.setRetryPolicy(new RetryPolicy() {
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

        // A new RequestQueue is created on each call rather than shared.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        mRequestQueue.add(jsonModulesRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this screen's name to BaseApplication.trackScreenView each time the activity
        // comes to the front.
        BaseApplication.getInstance().trackScreenView("Select Language Screen When Signup");
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly.
        finish();
    }
}
