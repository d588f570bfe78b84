/*
 * Robolectric tests drive MainActivity's television tab, the alert bell on its schedule rows, the
 * Alerts screen and Play_live_streaming against a local backend whose JSON store, read through
 * backend.store(), also supplies the expected values. Expected titles are taken from the store's
 * "programmes" array by comparing their start and end millis with the current clock, so the
 * assertions follow whatever is on air when the test runs. Most tests open the tab through
 * television(), pick a day through pickDay(), and compare the screen with programmes() or with the
 * first user's alerts read by alerts(). Some tests first edit the store's "live" adverts, make
 * every request fail with failAll, or remove the network, so the branch the screen takes is known
 * before it loads.
 */
package com.app.tbc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.tbc.Account.Alerts;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.LiveStriming.LiveStriming;
import com.app.tbc.LiveStriming.Play_live_streaming;
import com.app.tbc.Login.Login;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;


import tcking.github.com.giraffeplayer2.DefaultMediaController;
import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The television tab (LiveStriming), alerts on its programmes and Play_live_streaming. */
public class LiveTvTest extends AppTest {
    /**
     * Casts the found view to TextView, so the id must name a TextView in the given view tree.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Formats today moved by plus days in the default locale and time zone; Calendar.add rolls
     * over month and year, so on the 31st day(1, "dd") gives "01".
     */
    private static String day(int plus, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Titles of the stand-in's programmes that match, by start time. */
    private List<String> programmes(Predicate<JSONObject> which) {
        // Matches are collected first and sorted afterwards, so the result follows start time
        // rather than the order of the store's array.
        List<JSONObject> found = new ArrayList<>();
        // The store must hold a "programmes" array; optJSONArray returns null otherwise, and
        // all.length() then throws.
        JSONArray all = backend.store().optJSONArray("programmes");
        for (int i = 0; i < all.length(); i++) {
            if (which.test(all.optJSONObject(i))) found.add(all.optJSONObject(i));
        }
        // Ascending by start millis, for example starts 1000 and 500 come out as 500 then 1000; an
        // entry without "start" reads as 0 through optLong and sorts first.
        found.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        List<String> titles = new ArrayList<>();
        for (JSONObject p : found) titles.add(p.optString("title"));
        return titles;
    }

    /**
     * SimpleDateFormat.format accepts a Number as epoch millis, so the start is turned into a
     * yyyy-MM-dd date and compared with today's; a programme that started before midnight and is
     * still running is not counted as today's.
     */
    private static boolean today(JSONObject p) {
        return new SimpleDateFormat("yyyy-MM-dd").format(p.optLong("start")).equals(day(0, "yyyy-MM-dd"));
    }

    /**
     * Locks the store object while turning the first user's alerts into JSON text, so the snapshot
     * is not taken halfway through a change made under the same lock; callers search the text for
     * substrings such as "vs_id":"102".
     */
    private String alerts() {
        synchronized (backend.store()) {
            return backend.store().optJSONArray("users").optJSONObject(0).optJSONArray("alerts").toString();
        }
    }

    /** The user opens the television tab; returns it once it shows the view with this id. */
    private static View television(MainActivity main, int id) {
        // The bottom-bar click only asks for the tab; the fragment appears in fram_main later,
        // which is why the lookup below is repeated.
        main.findViewById(R.id.ll_television).performClick();
        // Looks the fragment up afresh on each call and yields null until the one in fram_main is
        // a LiveStriming, so a stale or different fragment is never returned.
        Supplier<View> tab = () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
            return shown instanceof LiveStriming ? shown.getView() : null;
        };
        // Both parts are needed: the tab must exist and the view with the given id must be on
        // screen, which is how callers choose between loaded content and the no-data layout.
        waitFor("the television tab", () -> tab.get() != null && tab.get().findViewById(id).isShown());
        return tab.get();
    }

    /** The television tab of a new MainActivity, once loaded. */
    private static View television() {
        // ns_main is the view waited for when the schedule loads normally; the failure and offline
        // tests pass ll_nodata to television(main, id) instead.
        return television(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.ns_main);
    }

    /** Taps a day of the seven-day strip and waits for its schedule. */
    private static RecyclerView pickDay(View tv, int plus) {
        // row() is given the strip and the day offset, so offset 0 taps today's entry and offset 4
        // the fifth one.
        row(tv.findViewById(R.id.rv_calender), plus).findViewById(R.id.ll_main).performClick();
        // The latest dialog is taken as the one the day's request opened; waiting for it to close
        // means the schedule has been answered before the caller reads the list.
        waitFor("the day's schedule", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The same RecyclerView is returned on every pick, so a caller may hold it across later
        // picks and see it refresh or hide.
        return tv.findViewById(R.id.rv_ls_schedule_list);
    }

    @Test
    public void televisionTabShowsNowOnAirTodayAndEachDayOfTheWeek() {
        View tv = television();
        long now = System.currentTimeMillis();
        // get(0) takes the earliest-starting programme airing now and throws if the store has none
        // on air at this moment.
        String onAir = programmes(p -> p.optLong("start") <= now && now < p.optLong("end")).get(0);
        assertEquals(onAir, text(tv, R.id.tv_new_title));
        waitFor("the cover", () -> ((ImageView) tv.findViewById(R.id.iv_news_img)).getDrawable() != null);
        // The tab is expected to have saved the live stream's address under "vs_common_url" for
        // the player screen to use.
        assertEquals("http://127.0.0.1:8089/media/live.mp4", PreferenceUtil.getData(RuntimeEnvironment.getApplication()).getString("vs_common_url", ""));
        // Only programmes that start later than now and on today's date belong in today's
        // schedule.
        List<String> upcoming = programmes(p -> p.optLong("start") > now && today(p));
        assertEquals(upcoming, column(tv.findViewById(R.id.rv_ls_schedule_list), R.id.tv_news_title));
        // The no-data view must be on screen exactly when today has nothing left to come.
        assertEquals(upcoming.isEmpty(), tv.findViewById(R.id.nodata_past_array).isShown());

        RecyclerView strip = tv.findViewById(R.id.rv_calender);
        // The strip always offers seven days, today first.
        assertEquals(7, strip.getAdapter().getItemCount());
        assertEquals(day(0, "dd"), text(row(strip, 0), R.id.item_day));
        // The header pattern gives the full weekday name, a comma with no space, a two-digit day,
        // the short month and the year.
        assertEquals(day(0, "EEEE,dd MMM yyyy"), text(tv, R.id.tv_result1));
        RecyclerView schedule = pickDay(tv, 1);
        assertEquals(day(1, "EEEE,dd MMM yyyy"), text(tv, R.id.tv_result1));
        // Tomorrow's three programmes come from the store in start order, so a change to the
        // store's programmes changes this list.
        assertEquals(Arrays.asList("Morning News", "Lunchtime Magazine", "Main News"), column(schedule, R.id.tv_news_title));
        // Start times are expected in twelve-hour form with an AM or PM suffix.
        assertEquals("07:00 AM", text(row(schedule, 0), R.id.tv_start_time));

        // the stand-in schedules nothing on day 4
        pickDay(tv, 4);
        // The list kept from day 1 is the same view and is now hidden, while the no-data view
        // shows in its place.
        assertEquals(View.GONE, schedule.getVisibility());
        assertTrue(tv.findViewById(R.id.nodata_past_array).isShown());
        // Picking a day with programmes after the empty one checks that the list and the no-data
        // view swap back.
        pickDay(tv, 5);
        assertEquals(Arrays.asList("Morning News", "Lunchtime Magazine", "Main News"), column(schedule, R.id.tv_news_title));
        assertFalse(tv.findViewById(R.id.nodata_past_array).isShown());
    }

    @Test
    public void theBellSetsAndClearsAnAlertThatTheAlertsScreenLists() throws Exception {
        // The bell only stores alerts for a signed-in user; the guest test below sees the login
        // dialog instead.
        signIn();
        RecyclerView schedule = pickDay(television(), 1);
        ImageView seeded = row(schedule, 0).findViewById(R.id.iv_alert);
        // Row 0 already carries an alert in the store, so its bell must start in the
        // aelrt_selected state.
        assertEquals(R.drawable.aelrt_selected, shadowOf(seeded.getDrawable()).getCreatedFromResId());
        row(schedule, 1).findViewById(R.id.iv_alert).performClick();
        // 102 is the vs_id the store gives row 1's programme; the store is checked before the bell
        // so the request is known to have reached the backend.
        waitFor("the alert kept", () -> alerts().contains("\"vs_id\":\"102\""));
        waitFor("the bell", () -> shadowOf(((ImageView) row(schedule, 1).findViewById(R.id.iv_alert)).getDrawable())
                .getCreatedFromResId() == R.drawable.aelrt_selected);

        Alerts list = open(Alerts.class, new Intent(RuntimeEnvironment.getApplication(), Alerts.class));
        ExpandableListView listed = list.findViewById(R.id.lv_expand_alert);
        // The adapter is set only once the alerts have loaded, so reading it earlier would give
        // null.
        waitFor("the alerts", () -> listed.getExpandableListAdapter() != null);
        List<String> shown = new ArrayList<>();
        ExpandableListAdapter rows = listed.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++) {
            for (int c = 0; c < rows.getChildrenCount(g); c++) {
                // getChildView is called with a null convertView so that each child row is built
                // fresh from the adapter and its texts can be read without the list laying it out.
                shown.addAll(texts(rows.getChildView(g, c, false, null, listed)));
            }
        }
        // The collected texts are the failure message, so a missing title shows what the screen
        // listed instead.
        assertTrue(shown.toString(), shown.contains("Lunchtime Magazine"));

        // A second tap on the same bell toggles the alert off again, both in the store and on the
        // icon.
        row(schedule, 1).findViewById(R.id.iv_alert).performClick();
        waitFor("the alert cleared", () -> !alerts().contains("\"vs_id\":\"102\""));
        waitFor("the bell", () -> shadowOf(((ImageView) row(schedule, 1).findViewById(R.id.iv_alert)).getDrawable())
                .getCreatedFromResId() == R.drawable.aelrt);
    }

    @Test
    public void aGuestIsAskedToLogInForAnAlert() throws Exception {
        // The alerts JSON is kept as text before the tap, so any change at all shows up in the
        // final comparison.
        String before = alerts();
        RecyclerView schedule = pickDay(television(), 1);
        row(schedule, 1).findViewById(R.id.iv_alert).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_login)).performClick();
        // The login button in the dialog must lead to the Login screen; the alerts stay exactly as
        // they were.
        follow(Login.class);
        assertEquals(before, alerts());
    }

    @Test
    public void playLiveShowsTheVideoAdvertThenTheStreamWithPastProgrammes() throws Exception {
        // keep only the video advert, so the random pick is known
        backend.store().getJSONObject("live").getJSONArray("ads").remove(0);
        // The play button starts Play_live_streaming; the started intent is reused below so that
        // the screen gets the same extras.
        television().findViewById(R.id.btn_play).performClick();
        ActivityController<Play_live_streaming> controller = Robolectric.buildActivity(Play_live_streaming.class, nextStarted()).setup();
        Play_live_streaming play = controller.get();
        waitFor("the live screen", () -> play.findViewById(R.id.ll_main).isShown());
        long now = System.currentTimeMillis();
        // The on-air title is looked up on the decor view, which searches the whole window rather
        // than a single layout.
        assertEquals(programmes(p -> p.optLong("start") <= now && now < p.optLong("end")).get(0), text(play.getWindow().getDecorView(), R.id.tv_news_title));
        // Past programmes are those that ended by now and started today, in start order.
        List<String> past = programmes(p -> p.optLong("end") <= now && today(p));
        assertEquals(past, column(play.findViewById(R.id.rv_past_pro_list), R.id.tv_new_title));
        assertEquals(past.isEmpty(), play.findViewById(R.id.nodata_past_array).isShown());

        VideoView advert = play.findViewById(R.id.video_view_advertise);
        GiraffePlayer advertPlayer = advert.getPlayer();
        // With only the video advert left, the advert player must be loaded with the advert file
        // rather than the live stream.
        assertEquals("http://127.0.0.1:8089/media/ad.mp4", advertPlayer.getVideoPath());
        assertTrue(advert.isShown() && advertPlayer.isPlaying());
        // The player controls stay hidden while the advert plays and appear only once the stream
        // starts.
        assertFalse(DefaultMediaController.isControllerShown());
        LinearLayout stream = play.findViewById(R.id.video_view);
        assertEquals(View.GONE, stream.getVisibility());
        // The countdown text is read from the whole window; at "00:02" the advert must still be
        // showing and the stream still hidden.
        waitFor("the countdown", () -> text(play.getWindow().getDecorView(), R.id.time_ad).equals("00:02"));
        assertTrue(advert.isShown() && stream.getVisibility() == View.GONE);

        waitFor("the stream", () -> stream.getVisibility() == View.VISIBLE);
        assertFalse(play.findViewById(R.id.ad_view).isShown());
        assertFalse(advertPlayer.isPlaying());
        assertTrue(DefaultMediaController.isControllerShown());
        // The stream's VideoView is the first child of the video_view layout; the closing test
        // expects that layout to have no child when the screen closes during the advert.
        GiraffePlayer live = ((VideoView) stream.getChildAt(0)).getPlayer();
        assertEquals("http://127.0.0.1:8089/media/live.mp4", live.getVideoPath());
        assertTrue(live.isPlaying());
        // The live player's aspect ratio is expected to be exactly 3.
        assertEquals(3, live.getAspectRatio());

        // fullScreenAndBack is handed the controller, the live player and the screen's back
        // handler to run a full-screen round trip.
        fullScreenAndBack(controller, live, play::onBackPressed);
        play.findViewById(R.id.btn_down).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void anImageAdvertIsShownBeforeTheStream() throws Exception {
        // Removing the second advert keeps the first, which is the image one, since removing the
        // first instead leaves the video advert alone.
        backend.store().getJSONObject("live").getJSONArray("ads").remove(1);
        // The screen is opened directly with a plain intent, not from the tab.
        Play_live_streaming play = open(Play_live_streaming.class, new Intent(RuntimeEnvironment.getApplication(), Play_live_streaming.class));
        waitFor("the image advert", () -> ((ImageView) play.findViewById(R.id.iv_ad_view)).getDrawable() != null);
        // While the image advert shows, the video advert view stays off screen.
        assertFalse(play.findViewById(R.id.video_view_advertise).isShown());
        LinearLayout stream = play.findViewById(R.id.video_view);
        waitFor("the stream", () -> stream.getVisibility() == View.VISIBLE);
        assertTrue(((VideoView) stream.getChildAt(0)).getPlayer().isPlaying());
    }

    @Test
    public void whenTheServerFailsTheScheduleDropsTheDayBeforeAndTheTabShowsNoData() throws Exception {
        View tv = television();
        RecyclerView schedule = pickDay(tv, 1);
        // Day 1 shows three rows before the server is made to fail.
        assertEquals(3, schedule.getChildCount());
        // From here every request to the backend gets a 403.
        failAll(403);
        pickDay(tv, 2);
        // The failed request for day 2 must still clear day 1's rows rather than leave them in
        // view.
        waitFor("the day before's rows gone", () -> schedule.getChildCount() == 0);

        MainActivity main = (MainActivity) tv.getContext();
        // Leaving the tab and coming back makes it load again while requests fail, so it ends on
        // ll_nodata.
        main.findViewById(R.id.ll_home).performClick();
        // The progress view must be hidden once the no-data layout shows.
        assertFalse(television(main, R.id.ll_nodata).findViewById(R.id.ll_progress).isShown());
    }

    @Test
    public void offlineTheTabShowsNoData() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info the app finds itself offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The tab is expected to skip loading and show ll_nodata straight away.
        View tv = television(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.ll_nodata);
        assertFalse(tv.findViewById(R.id.ll_progress).isShown());
    }

    @Test
    public void closingTheLiveScreenDuringTheAdvertNeverStartsTheStream() throws Exception {
        // The adverts array is edited under the store's lock, the same lock alerts() takes when it
        // reads.
        synchronized (backend.store()) {
            JSONArray ads = backend.store().getJSONObject("live").getJSONArray("ads");
            ads.remove(0); // the video advert alone
        }
        // This test starts the screen itself with no intent and keeps the controller to drive the
        // rest of the lifecycle.
        ActivityController<Play_live_streaming> controller = Robolectric.buildActivity(Play_live_streaming.class).setup();
        Play_live_streaming play = controller.get();
        waitFor("the live screen", () -> play.findViewById(R.id.ll_main).isShown());
        // The screen is closed while the video advert still plays, then taken through pause, stop
        // and destroy.
        play.findViewById(R.id.btn_down).performClick();
        controller.pause().stop().destroy();
        // idle(7000) lets any delayed work that is still pending run before the checks.
        idle(7000);
        // No VideoView may ever be added to the stream layout, and the advert player must have
        // stopped.
        assertEquals(0, ((LinearLayout) play.findViewById(R.id.video_view)).getChildCount());
        assertFalse(((VideoView) play.findViewById(R.id.video_view_advertise)).getPlayer().isPlaying());
    }

    @Test
    public void theLiveScreenSaysSoWhenItsRequestFails() throws Exception {
        // Every request fails with a 403 before the screen asks for its data.
        failAll(403);
        Play_live_streaming live = open(Play_live_streaming.class, new Intent(RuntimeEnvironment.getApplication(), Play_live_streaming.class));
        String failed = RuntimeEnvironment.getApplication().getString(R.string.nointernet);
        // The failure is reported with the nointernet message as a toast.
        waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The progress view is gone once the failure has been handled.
        assertEquals(View.GONE, live.findViewById(R.id.ll_progress).getVisibility());
    }
}
