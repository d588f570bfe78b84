/*
 * Hosts a bottom bar of five tabs (home, menu, television, radio, profile) that each swap a
 * fragment into fram_main. mange_bottom_bar binds the views and picks the starting tab from
 * PreferenceUtil flags. onResume can re-route to a tab through flag_notification_screen. onClick
 * restyles every icon and label, then replaces the fragment; the static current_postion makes a
 * click on the tab already shown do nothing beyond logging. Static fields such as activity,
 * current_postion, height and the login dialog are shared with other classes, so
 * dialog_signup_login only works after onCreate has stored activity.
 */
package com.app.tbc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.tbc.Account.MyAccount;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Category.Category;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.HomeFragment;
import com.app.tbc.LiveStriming.LiveStriming;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Signup;
import com.app.tbc.Radio.RadioActivity;
import com.google.android.gms.analytics.Tracker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so both dialog builders below reassign these to the buttons of whichever dialog was
     * shown last.
     */
    private static Button btn_login, btn_signup;
    private LinearLayout ll_bootom;
    /**
     * Public and static so other classes can reach these tabs, for example to call performClick on
     * them.
     */
    public static LinearLayout ll_home, ll_radio, ll_television;
    private LinearLayout ll_menu, ll_profile;
    private ImageView iv_home, iv_menu, iv_television, iv_radio, iv_profile;
    private TextView tv_home, tv_menu, tv_television, tv_radio, tv_profile;
    private FrameLayout fram_main;
    private Handler handler = new Handler();
    private static Dialog dialog_signup_login, dialog_subcrip;
    /**
     * One-shot guard shared by both dialog builders: reset to 0 when a dialog opens, set to 1 by
     * the first button tap, so later taps on that dialog are ignored.
     */
    private static int i = 0;
    /**
     * Index of the tab on screen: 0 means none, then 1 home, 2 menu, 3 television, 4 radio, 5
     * profile; onClick skips rebuilding when the tapped tab already matches.
     */
    public static int current_postion = 0;
    /**
     * Read in onResume: 1 routes to home, 3 to television and 4 to radio; each handled value is
     * reset to 0 so it acts once.
     */
    public static int flag_notification_screen = 0;
    /**
     * True for 1500 ms after the first back press; a second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set in onCreate; the no-argument dialog_signup_login builds its dialog on this activity.
     */
    public static Activity activity;
    /**
     * Pixel height of fram_main, filled in once layout has run; it stays 0 until then.
     */
    public static int height;
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The static index outlives the activity, so it is reset here; otherwise a stale value
        // equal to the starting tab would make the first performClick skip creating its fragment.
        current_postion = 0;
        activity = MainActivity.this;
        mange_bottom_bar();

    }

    /**
     * Binds the bar views, registers this activity as their click listener, then chooses the first
     * tab by simulating a click on it.
     */
    private void mange_bottom_bar() {

        fram_main = (FrameLayout) findViewById(R.id.fram_main);
        ll_bootom = (LinearLayout) findViewById(R.id.ll_bootom);
        ll_home = (LinearLayout) findViewById(R.id.ll_home);
        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        ll_television = (LinearLayout) findViewById(R.id.ll_television);
        ll_radio = (LinearLayout) findViewById(R.id.ll_radio);
        ll_profile = (LinearLayout) findViewById(R.id.ll_profile);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_television = (ImageView) findViewById(R.id.iv_television);
        iv_radio = (ImageView) findViewById(R.id.iv_radio);
        iv_profile = (ImageView) findViewById(R.id.iv_profile);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_menu = (TextView) findViewById(R.id.tv_menu);
        tv_television = (TextView) findViewById(R.id.tv_television);
        tv_radio = (TextView) findViewById(R.id.tv_radio);
        tv_profile = (TextView) findViewById(R.id.tv_profile);

        // The listeners must be registered before the performClick calls below, because
        // performClick dispatches to this listener; without them no fragment would be loaded.
        ll_home.setOnClickListener(this);
        ll_menu.setOnClickListener(this);
        ll_television.setOnClickListener(this);
        ll_radio.setOnClickListener(this);
        ll_profile.setOnClickListener(this);

        // Posted to run after the first layout pass, since getHeight returns 0 before the view has
        // been measured.
        fram_main.post(new Runnable() {

            @Override
            public void run() {
                height = fram_main.getHeight();
            }
        });

        // A value of 3 opens the television tab and 4 the radio tab; the flag is cleared so a
        // later recreation falls back to the normal choice.
        if (PreferenceUtil.MyFirebaseMessagingService == 3) {
            ll_television.performClick();
            PreferenceUtil.MyFirebaseMessagingService = 0;
        } else if (PreferenceUtil.MyFirebaseMessagingService == 4) {
            ll_radio.performClick();
            PreferenceUtil.MyFirebaseMessagingService = 0;
        } else {

            // 0 opens home; any other value opens profile once and is then cleared back to 0.
            if (PreferenceUtil.flag_lang_change_editprofile == 0) {

                ll_home.performClick();
            } else {

                ll_profile.performClick();
                PreferenceUtil.flag_lang_change_editprofile = 0;
            }
        }
    }

    /**
     * Applies any tab request left in flag_notification_screen, then logs a screen view on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (flag_notification_screen == 1) {

            // If home is already current, the index is cleared to 0 so the click below passes
            // onClick's guard and a fresh HomeFragment replaces the old one; from any other tab
            // the click switches to home normally.
            if (current_postion == 1) {

                current_postion = 0;
                ll_home.performClick();
            } else {
                ll_home.performClick();
            }

            flag_notification_screen = 0;
        } else if (flag_notification_screen == 3) {
            ll_television.performClick();

            flag_notification_screen = 0;
        } else if (flag_notification_screen == 4) {
            ll_radio.performClick();
            flag_notification_screen = 0;
        }
        // Runs on every resume, whether or not a tab was switched above.
        BaseApplication.getInstance().trackScreenView("MainActivity");

    }


    /**
     * Uses the static activity field. The dialog is dismissed before the next screen starts, and
     * PreferenceUtil.login_opened_in_app is set to 1 on either path.
     */
    public static void dialog_signup_login() {
        // Re-arms the guard so the buttons of this new dialog respond to their first tap.
        i = 0;
        // Built on the activity stored by onCreate, shown full screen over a translucent
        // background.
        dialog_signup_login = new Dialog(activity, R.style.full_screen_dialog);
        dialog_signup_login.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blue_light_tran)));
        dialog_signup_login.setContentView(R.layout.dialog_video_details);
        dialog_signup_login.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlling width and height.
        dialog_signup_login.show();

        // Looked up only after setContentView, because the buttons come from the dialog's layout.
        btn_signup = (Button) dialog_signup_login.findViewById(R.id.btn_signup);
        btn_login = (Button) dialog_signup_login.findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first tap passes; with i set to 1 a quick second tap on either button
                // cannot start a second screen. Example: login tapped twice fast starts Login
                // once.
                if (i == 0) {
                    i = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    // Dismissed before leaving, so the dialog is not left open behind the started
                    // screen.
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Login.class));
                }
            }
        });

        // Same one-shot flow as login, but it opens Signup.
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (i == 0) {
                    i = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Signup.class));
                }
            }
        });
    }

    /**
     * Same dialog and button flow as dialog_signup_login, but built on the caller's activity,
     * which shadows the static field, so any screen can show it; final lets the click listeners
     * capture it.
     */
    public static void dialog_signup_login1(final Activity activity) {
        i = 0;
        dialog_signup_login = new Dialog(activity, R.style.full_screen_dialog);
        dialog_signup_login.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blue_light_tran)));
        dialog_signup_login.setContentView(R.layout.dialog_video_details);
        dialog_signup_login.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlling width and height.
        dialog_signup_login.show();

        btn_signup = (Button) dialog_signup_login.findViewById(R.id.btn_signup);
        btn_login = (Button) dialog_signup_login.findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the static i guard and dialog field with dialog_signup_login, so the last
                // dialog shown owns them.
                if (i == 0) {
                    i = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Login.class));
                }
            }
        });

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One-shot check as for login; only the first tap of either button acts.
                if (i == 0) {
                    i = 1;
                    PreferenceUtil.login_opened_in_app = 1;
                    dialog_signup_login.dismiss();
                    activity.startActivity(new Intent(activity, Signup.class));
                }
            }
        });
    }



    /**
     * Each branch first logs a tracking event, even for the current tab. If the tab differs from
     * current_postion, it selects that tab's icon, greys the other four with a gray_b7 MULTIPLY
     * filter, turns its label blue and the rest grey, replaces the fragment and stores the new
     * index.
     */
    @Override
    public void onClick(View v) {

        if (v == ll_home) {

            BaseApplication.getInstance().trackEvent("MainActivity", "Home", "News Home Bottom Menu Click");

            // Example: with current_postion 1, tapping home again only logs the event; the
            // fragment is not recreated.
            if (current_postion != 1) {

                iv_home.setImageResource(R.drawable.home_selected);
                tv_home.setVisibility(View.VISIBLE);

                iv_menu.setImageResource(R.drawable.menubar);
                iv_menu.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_television.setImageResource(R.drawable.television);
                iv_television.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_radio.setImageResource(R.drawable.radio);
                iv_radio.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_profile.setImageResource(R.drawable.user);
                iv_profile.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                tv_menu.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_television.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_radio.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_home.setTextColor(getResources().getColor(R.color.blue));
                tv_profile.setTextColor(getResources().getColor(R.color.gray_b7));

                tv_menu.setVisibility(View.VISIBLE);
                tv_television.setVisibility(View.VISIBLE);
                tv_radio.setVisibility(View.VISIBLE);
                tv_profile.setVisibility(View.VISIBLE);


                // replace removes whatever fragment fram_main holds, so only one tab's fragment is
                // attached at a time.
                HomeFragment category = new HomeFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main, category);
                fragmentTransaction.commit();

                // The index is recorded right after commit, so a repeated tap is already ignored
                // even if the transaction has not run yet.
                current_postion = 1;
            }

        } else if (v == ll_menu) {

            BaseApplication.getInstance().trackEvent("MainActivity", "Categories", "Categories Bottom Menu Click");

            if (current_postion != 2) {

                iv_menu.setImageResource(R.drawable.menubar_selected);
                tv_menu.setVisibility(View.VISIBLE);

                iv_home.setImageResource(R.drawable.home);
                iv_home.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_television.setImageResource(R.drawable.television);
                iv_television.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_radio.setImageResource(R.drawable.radio);
                iv_radio.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_profile.setImageResource(R.drawable.user);
                iv_profile.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                tv_home.setVisibility(View.VISIBLE);
                tv_television.setVisibility(View.VISIBLE);
                tv_radio.setVisibility(View.VISIBLE);
                tv_profile.setVisibility(View.VISIBLE);

                tv_menu.setTextColor(getResources().getColor(R.color.blue));
                tv_television.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_radio.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_home.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_profile.setTextColor(getResources().getColor(R.color.gray_b7));

                Category category = new Category();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main, category);
                fragmentTransaction.commit();

                // Index 2 marks the Category fragment as shown.
                current_postion = 2;
            }

        } else if (v == ll_television) {

            BaseApplication.getInstance().trackEvent("MainActivity", "Televistion", "Television Bottom Menu Click");

            if (current_postion != 3) {

                iv_television.setImageResource(R.drawable.television_selected);
                tv_television.setVisibility(View.VISIBLE);

                iv_menu.setImageResource(R.drawable.menubar);
                iv_menu.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_home.setImageResource(R.drawable.home);
                iv_home.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_radio.setImageResource(R.drawable.radio);
                iv_radio.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_profile.setImageResource(R.drawable.user);
                iv_profile.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);


                tv_menu.setVisibility(View.VISIBLE);
                tv_home.setVisibility(View.VISIBLE);
                tv_radio.setVisibility(View.VISIBLE);
                tv_profile.setVisibility(View.VISIBLE);

                tv_menu.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_television.setTextColor(getResources().getColor(R.color.blue));
                tv_radio.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_home.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_profile.setTextColor(getResources().getColor(R.color.gray_b7));

                LiveStriming category = new LiveStriming();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main, category);
                fragmentTransaction.commit();

                // Index 3 marks the LiveStriming fragment as shown.
                current_postion = 3;
            }

        } else if (v == ll_radio) {

            BaseApplication.getInstance().trackEvent("MainActivity", "Radio", "Radio Bottom Menu Click");
            if (current_postion != 4) {

                // Radio has no separate selected drawable; the same icon is tinted blue instead.
                iv_radio.setImageResource(R.drawable.radio);
                iv_radio.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.MULTIPLY);
                tv_radio.setVisibility(View.VISIBLE);

                iv_menu.setImageResource(R.drawable.menubar);
                iv_menu.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_television.setImageResource(R.drawable.television);
                iv_television.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_home.setImageResource(R.drawable.home);
                iv_home.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_profile.setImageResource(R.drawable.user);
                iv_profile.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                tv_menu.setVisibility(View.VISIBLE);
                tv_television.setVisibility(View.VISIBLE);
                tv_home.setVisibility(View.VISIBLE);
                tv_profile.setVisibility(View.VISIBLE);

                tv_menu.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_television.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_radio.setTextColor(getResources().getColor(R.color.blue));
                tv_home.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_profile.setTextColor(getResources().getColor(R.color.gray_b7));

                RadioActivity category = new RadioActivity();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main, category);
                fragmentTransaction.commit();
                // Index 4 marks the RadioActivity fragment as shown.
                current_postion = 4;
            }

        } else if (v == ll_profile) {


            BaseApplication.getInstance().trackEvent("MainActivity", "MyAccount", "My Account Bottom Menu Click");
            if (current_postion != 5) {

                iv_profile.setImageResource(R.drawable.user_selected);
                tv_profile.setVisibility(View.VISIBLE);

                iv_menu.setImageResource(R.drawable.menubar);
                iv_menu.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_television.setImageResource(R.drawable.television);
                iv_television.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_radio.setImageResource(R.drawable.radio);
                iv_radio.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                iv_home.setImageResource(R.drawable.home);
                iv_home.setColorFilter(getResources().getColor(R.color.gray_b7), PorterDuff.Mode.MULTIPLY);

                tv_menu.setVisibility(View.VISIBLE);
                tv_television.setVisibility(View.VISIBLE);
                tv_radio.setVisibility(View.VISIBLE);
                tv_home.setVisibility(View.VISIBLE);

                tv_profile.setTextColor(getResources().getColor(R.color.blue));
                tv_menu.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_television.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_radio.setTextColor(getResources().getColor(R.color.gray_b7));
                tv_home.setTextColor(getResources().getColor(R.color.gray_b7));

                MyAccount category = new MyAccount();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main, category);
                fragmentTransaction.commit();
                // Index 5 marks the MyAccount fragment as shown.
                current_postion = 5;
            }

        }
    }


    /**
     * Back is handled in priority order: close the home menu overlay, else handle the radio
     * sliding panel, else require a second press within 1500 ms to exit.
     */
    @Override
    public void onBackPressed() {

        // The static views are null once the home fragment's view is destroyed; isShown() is
        // false when the view is not attached and visible.
        if (HomeFragment.cv_menuview != null && HomeFragment.cv_menuview.isShown() && HomeFragment.cv_menuview.getVisibility() == View.VISIBLE) {

            // Closing the overlay also resets the arrow icon and hides the transparent layer,
            // leaving the activity open.
            HomeFragment.cv_menuview.setVisibility(View.GONE);
            HomeFragment.iv_arraw.setImageResource(R.drawable.down_arrow);
            HomeFragment.ll_transprent_view.setVisibility(View.GONE);
        } else {
            // While RadioActivity reports 1, back only collapses an expanded or anchored panel; in
            // any other panel state the press does nothing.
            if (RadioActivity.sliding_panel_colle_expand == 1) {
                if (RadioActivity.mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || RadioActivity.mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    RadioActivity.mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            } else {
                // A second press while the flag is still true passes to the default handling,
                // which finishes the activity.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                } else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.double_tap_to_exit), Toast.LENGTH_SHORT).show();

                    // Clears the flag after 1500 ms. Example: presses at 0 s and 1.0 s exit;
                    // presses at 0 s and 2.0 s both show the toast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 1500);
                }
            }
        }
    }

    /**
     * Maps the stored "language_flag" to a locale: "1" gives English, "2" French. The choice is
     * mirrored into the "language" key, and any other value, including a missing key read as "",
     * changes nothing.
     */
    public static void change_Language(Activity activity) {

        if (PreferenceUtil.getData(activity).getString("language_flag", "").equalsIgnoreCase("1")) {
            Resources res = activity.getResources();
            String languageToLoad = "en";

            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Lower-casing keeps the language code in the lowercase form Locale uses.
            conf.locale = new Locale(languageToLoad.toLowerCase());

            // Applies the locale to this activity's resources, so strings looked up after this
            // call use it.
            res.updateConfiguration(conf, dm);
            PreferenceUtil.putData(activity).putString("language", "1").apply();

        } else if (PreferenceUtil.getData(activity).getString("language_flag", "").equalsIgnoreCase("2")) {
            Resources res = activity.getResources();
            String languageToLoad = "fr";

            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(languageToLoad.toLowerCase());

            res.updateConfiguration(conf, dm);
            // Stores "2" next to the French locale, matching the flag that chose it.
            PreferenceUtil.putData(activity).putString("language", "2").apply();

        }
    }

}
