/*
 * Robolectric tests that feed push payloads to the messaging service and check the one
 * notification it posts, the intent a tap would fire, and the screen or tab that intent opens.
 * Each test sets the language preference before delivering, because the notification text depends
 * on it. Further tests check that a token refresh is logged and that opening screens and tapping a
 * menu item record analytics hits.
 */
package com.app.tbc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.app.tbc.Account.Subcription;
import com.app.tbc.Category.Category_Details;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.HomeFragment;
import com.app.tbc.LiveStriming.LiveStriming;
import com.app.tbc.Login.Login_Signup;
import com.app.tbc.Pushnotification.MyFirebaseInstanceIDService;
import com.app.tbc.Pushnotification.MyFirebaseMessagingService;
import com.app.tbc.Radio.RadioActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, token refresh, and screen / event tracking. */
public class PushTest extends AppTest {

    @Test
    public void eachFlagShowsANotificationThatOpensItsScreen() throws Exception {
        // Language "1" is the case whose notification text the test expects to be the English
        // comment field, "Budget passed".
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putString("language", "1").apply();
        Notification n = deliver(message(1));
        assertEquals("com.app.tbc", n.getChannelId());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals("TBC News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Budget passed", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = tapped(n);
        assertEquals(Category_Details.class.getName(), tapped.getComponent().getClassName());
        assertEquals("3", tapped.getStringExtra("cat_id"));
        Category_Details details = open(Category_Details.class, tapped);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Sport"));

        // The counter is a static field that outlives each delivery, so it is reset to make the
        // check below count only this message.
        PreferenceUtil.MyFirebaseMessagingService_subscr_backpress = 0;
        tapped = tapped(deliver(message(2)));
        assertEquals(Subcription.class.getName(), tapped.getComponent().getClassName());
        assertEquals(1, PreferenceUtil.MyFirebaseMessagingService_subscr_backpress);

        // With flag 3 the tab depends on which id is non-zero: message() sets both ids to "0", so
        // vs_id "4" is expected to open LiveStriming and rs_id "2" to open RadioActivity.
        assertTrue(tab(deliver(message(3).put("vs_id", "4"))) instanceof LiveStriming);
        assertTrue(tab(deliver(message(3).put("rs_id", "2"))) instanceof RadioActivity);
        assertTrue(tab(deliver(message(4))) instanceof LiveStriming);
        assertTrue(tab(deliver(message(5))) instanceof HomeFragment);
    }

    @Test
    public void theTextFollowsTheLanguageTheUserReads() throws Exception {
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putString("language", "2").apply();
        assertEquals("Bajeti imepitishwa", deliver(message(5)).extras.getString(Notification.EXTRA_TEXT));
        // An empty language matches neither value, and the test expects the notification to carry
        // no text at all.
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putString("language", "").apply();
        assertNull(deliver(message(5)).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theRefreshedTokenIsLogged() {
        // The token is read before the service runs so the expected log line holds the same value
        // the service logs.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        assertEquals("Refreshed token: " + token, ShadowLog.getLogsForTag("token===============>").get(0).msg);
    }

    @Test
    public void screensAndTabsRecordTheirHits() {
        open(Login_Signup.class, new Intent());
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.ll_television).performClick();
        List<Map<String, String>> hits = new ArrayList<>();
        // Hits are gathered from every tracker, so the test does not depend on which tracker a
        // screen uses.
        for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) hits.addAll(t.getHits());
        List<String> seen = new ArrayList<>();
        for (Map<String, String> hit : hits) {
            // Each hit becomes "type:detail", where an event gives category/action/label and any
            // other hit gives its screen name, e.g. "event:MainActivity/Televistion/Television
            // Bottom Menu Click".
            seen.add(hit.get("&t") + ":" + (hit.get("&t").equals("event") ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd")));
        }
        // The full list is the failure message, so a missing hit shows everything that was
        // recorded.
        assertTrue(seen.toString(), seen.contains("screenview:Login Signup Option Screen"));
        assertTrue(seen.toString(), seen.contains("screenview:MainActivity"));
        assertTrue(seen.toString(), seen.contains("event:MainActivity/Televistion/Television Bottom Menu Click"));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject message(int flag) throws Exception {
        // Every field the service may read is filled for every flag; only flag and the ids that
        // callers override vary between tests.
        return new JSONObject().put("flag", flag).put("comment", "Budget passed").put("comment_sw", "Bajeti imepitishwa")
                .put("news_type", "1").put("user_id", "1").put("sender", "TBC News").put("rs_id", "0").put("vs_id", "0")
                .put("cat_id", "3").put("cat_name", "Sport").put("sender_a_id", "1").put("news_id", "5");
    }

    /** Firebase delivers the message (a data map with one key, data) to the service; returns what it shows. */
    private static Notification deliver(JSONObject message) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications keeps the exactly-one check below valid when a test calls
        // deliver several times.
        nm.cancelAll();
        // The payload is wrapped under "message", turned into a JSON string and sent as the "data"
        // extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("data", new JSONObject().put("message", message).toString());
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static Intent tapped(Notification n) {
        // The intent stored in the PendingIntent is read back without launching anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Opens MainActivity from the notification and returns the tab it shows. */
    private static Fragment tab(Notification n) {
        Intent tapped = tapped(n);
        // Flags that select a tab first route through MainActivity, which then picks the tab from
        // the extras.
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, tapped);
        // The wait lets the activity finish switching tabs before the shown fragment is read.
        idle(200);
        // The fragment in the fram_main container is the tab currently shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
    }
}
