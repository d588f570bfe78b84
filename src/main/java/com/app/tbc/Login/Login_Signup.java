/*
 * Start screen with four choices: continue in English, continue in French, log in, or sign up.
 * Each choice starts its next activity and finishes this one. The two continue choices also set
 * the locale and store a language code under "language", "1" for English and "2" for French,
 * before opening MainActivity. flag_click lets only the first handled tap act.
 */
package com.app.tbc.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.LocaleHelper;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.google.android.gms.analytics.Tracker;

public class Login_Signup extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_countinue, tv_countinuefrench;
    private Button btn_signup, btn_login;
    /**
     * Stays 0 until a tap is handled, then becomes 1. This blocks a second tap that arrives before
     * finish() takes effect from launching another activity. It is never reset, because the
     * activity always finishes after the first handled tap.
     */
    private int flag_click = 0;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        init();
    }

    private void init() {
        tv_countinue = (TextView) findViewById(R.id.tv_countinue);
        tv_countinuefrench = (TextView) findViewById(R.id.tv_countinuefrench);
        btn_signup = (Button) findViewById(R.id.btn_signup);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_countinue.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        tv_countinuefrench.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Login Signup Option Screen");
    }

    @Override
    public void onClick(View v) {
        if (v == tv_countinue) {
            if (flag_click == 0) {
                flag_click = 1;

                // The locale and the stored language code are set before MainActivity is started,
                // so both are in place when it is created.
                LocaleHelper.setLocale(this, "en");
                PreferenceUtil.putData(getApplicationContext()).putString("language", "1").apply();
                startActivity(new Intent(Login_Signup.this, MainActivity.class));
                finish();

            }
        } else if (v == tv_countinuefrench) {
            if (flag_click == 0) {
                flag_click = 1;
                LocaleHelper.setLocale(this, "fr");
                PreferenceUtil.putData(getApplicationContext()).putString("language", "2").apply();
                startActivity(new Intent(Login_Signup.this, MainActivity.class));
                finish();

            }
        } else if (v == btn_login) {
            // Login and sign-up only switch activities; they change neither locale nor stored
            // language.
            if (flag_click == 0) {
                flag_click = 1;
                startActivity(new Intent(Login_Signup.this, Login.class));
                finish();

            }
        } else if (v == btn_signup) {
            if (flag_click == 0) {
                flag_click = 1;
                startActivity(new Intent(Login_Signup.this, Signup.class));
                finish();

            }
        }
    }
}
