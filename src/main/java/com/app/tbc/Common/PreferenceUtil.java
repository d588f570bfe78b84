package com.app.tbc.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;

import com.app.tbc.Login.Login_Signup;

/**
 * The app's stored settings and session, the screen-to-screen flags, and small shared helpers.
 */
public class PreferenceUtil {

    private static final String PREF_NAME = "tbc_pref";

    /** app key sent to the backend as first_key */
    public static final String Apikey = "tbc_android_app_key";

    /** set by a notification tap: 3 opens the television tab, 4 the radio tab in MainActivity */
    public static int MyFirebaseMessagingService = 0;
    /** 1 when Subcription was opened from a notification, so back goes to MainActivity */
    public static int MyFirebaseMessagingService_subscr_backpress = 0;
    /** set by EditProfile: 1 makes MainActivity open the profile tab once */
    public static int flag_lang_change_editprofile = 0;
    /** 1 when Login/Signup was opened from inside the app (MainActivity or a details screen), so back only closes it */
    public static int login_opened_in_app = 0;
    /** 1 when a details screen was opened from the downloads list (its download button is hidden) */
    public static int download_icon = 0;

    public static SharedPreferences getData(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor putData(Context context) {
        return getData(context).edit();
    }

    public static SharedPreferences.Editor clearall(Context context) {
        return getData(context).edit();
    }

    public static void clearallData(Context context) {
        getData(context).edit().clear().commit();
    }

    /**
     * The server rejected the session: forget it (keeping the chosen UI language) and start
     * again from the login/sign-up choice.
     */
    public static void returnLogin(Activity activity) {
        String language = getData(activity).getString("language", "");
        clearallData(activity);
        putData(activity).putString("is_login", "0").putInt("login_prosess", 0)
                .putString("language", language).apply();
        activity.startActivity(new Intent(activity, Login_Signup.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    public static boolean isValidEmaillId(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isLastItemDisplaying(RecyclerView recyclerView) {
        int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return false;
        }
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        return last != RecyclerView.NO_POSITION && last == count - 1;
    }
}
