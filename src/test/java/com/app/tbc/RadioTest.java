/*
 * Drives the radio tab of MainActivity under Robolectric against the backend's store. openRadioTab
 * registers a shadow media source for every station URL, records each ShadowMediaPlayer as it is
 * created, builds the real RadioService and routes bindService to its binder, then opens the tab
 * and waits for three pages. The tests click, swipe and drag through the UI, then check the status
 * text, the play button's drawable, the shadow players' states and the posted notifications. The
 * controllers, the service and the players list are fields shared by openRadioTab, the tests and
 * closeApp, which tears down the activity before the service.
 */
package com.app.tbc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.CrousalView.PagerContainer;
import com.app.tbc.Radio.RadioActivity;
import com.app.tbc.player.RadioService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio tab: stations in the cover flow, playback through the bound RadioService, the coming-up panel. */
public class RadioTest extends AppTest {
    /**
     * Kept so closeApp can pause, stop and destroy the activity;
     * anEmptyStationListSaysThereIsNothingToPlay sets it directly, without openRadioTab.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ServiceController<RadioService> serviceController;
    private RadioService service;
    /**
     * Every ShadowMediaPlayer created after openRadioTab installs its listener, in creation order:
     * index 0 is the first stream opened and the last index is the newest. JUnit makes a fresh
     * instance for each test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * The host's part: the media player knows each station's stream (a live stream, ready after
     * 300 ms; the failing one never gets ready), and binding reaches the real service.
     * Then the user opens the radio tab.
     */
    private void openRadioTab(String failing) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray stations = backend.store().getJSONArray("radio");
        for (int i = 0; i < stations.length(); i++) {
            String url = stations.getJSONObject(i).getString("url");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/media/" + url),
                    new MediaInfo(3600000, url.equals(failing) ? -1 : 300));
        }
        // Installed before the service or activity exist, so the very first player is captured
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        serviceController = Robolectric.buildService(RadioService.class).create();
        service = serviceController.get();
        // The service is created by hand and its binder is registered under its ComponentName, so
        // a bindService from the activity connects to this same instance. service.isPlaying() in
        // the tests therefore reads the state the UI drove.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(new Intent()));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.ll_radio).performClick();
        // Ready means three conditions hold: RadioActivity is the fragment in fram_main, the
        // progress overlay is gone, and the pager holds three page views.
        waitFor("the stations", () -> main.getSupportFragmentManager().findFragmentById(R.id.fram_main) instanceof RadioActivity
                && main.findViewById(R.id.ll_progress).getVisibility() == View.GONE && pager().getChildCount() == 3);
    }

    @After
    public void closeApp() {
        // The activity is destroyed while the service it bound to still exists. The null checks
        // cover tests that never built one of them.
        if (controller != null) controller.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
    }

    private ViewPager pager() {
        return ((PagerContainer) main.findViewById(R.id.pager_container_radio)).getViewPager();
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Returns the resource id the ImageView's current drawable was created from, so assertions
        // can compare against R.drawable ids instead of Drawable instances.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects the EXTRA_TEXT of every notification the shadow manager holds; with none
        // posted, the list prints as "[]".
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(n.extras.getString(Notification.EXTRA_TEXT));
        return out;
    }

    /** The show on air on station i, its start and end as the screen shows them. */
    private String onAir(int station, int show) throws Exception {
        JSONObject s = backend.store().getJSONArray("radio").getJSONObject(station).getJSONArray("shows").getJSONObject(show);
        // hh:mm a is 12-hour time with an AM/PM marker in the default locale and time zone, for
        // example "06:00 AM". Title, start and end are joined with '|' so the result matches
        // station().
        SimpleDateFormat f = new SimpleDateFormat("hh:mm a");
        return s.getString("title") + "|" + f.format(new Date(s.getLong("start"))) + "|" + f.format(new Date(s.getLong("end")));
    }

    private String station() {
        // Reads the three header fields in the same title|start|end order as onAir, so the two
        // compare as one string.
        return shown(R.id.tv_radio_title_sub) + "|" + shown(R.id.tv_start_time) + "|" + shown(R.id.tv_end_time);
    }

    /** The host draws frames (which run the panel's slide) until the panel rests. */
    private void settle(SlidingUpPanelLayout panel, PanelState state) {
        // Only the drawing pass matters, not the pixels, so a 1x1 bitmap is enough; each poll
        // draws one frame, then reads the panel state.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitFor("the panel " + state, () -> {
            main.getWindow().getDecorView().draw(canvas);
            return panel.getPanelState() == state;
        });
    }

    private void waitPlaying() {
        // Playback counts as started once the status text equals the nowplaying string; callers
        // check the spinner and button themselves.
        waitFor("playback", () -> shown(R.id.tv_radio_status).equals(main.getString(R.string.nowplaying)));
    }

    @Test
    public void stationsInTheCoverFlowAndSwipingPicksAndPlaysOne() throws Exception {
        openRadioTab(null);
        ViewPager pager = pager();
        // texts(pager) gathers the text of the page views in child order, so the three names
        // confirm one page per station, in store order.
        assertEquals("[TBC Taifa, TBC FM, TBC International]", texts(pager).toString());
        assertEquals(onAir(0, 0), station());
        // cover flow as RadioActivity sets it: no margin, the side page at 1 - 0.3, overlapping
        assertEquals(0, pager.getPageMargin());
        // Child 0 is the current page at full scale; child 1, its neighbour, is shrunk to 0.7,
        // within a 0.01 tolerance.
        assertEquals(1f, pager.getChildAt(0).getScaleX(), 0.01f);
        assertEquals(0.7f, pager.getChildAt(1).getScaleX(), 0.01f);

        // No play click comes before this swipe, yet waitPlaying succeeds and the first player
        // created opens fm.mp3: picking a station also starts its stream.
        swipeToNext(main.findViewById(R.id.pager_container_radio));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(onAir(1, 0), station());
        waitPlaying();
        assertEquals(R.drawable.ic_pause_black, image(R.id.btn_play));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/media/fm.mp3"), players.get(0).getDataSource());
        // The chosen pager index is saved as a string preference: "1" after one swipe from index
        // 0.
        assertEquals("1", PreferenceUtil.getData(main).getString("final_pos_when_pause", ""));
        assertEquals("[Bongo Hits]", notifications().toString());
    }

    @Test
    public void playPauseAndStopThroughTheBoundService() throws Exception {
        openRadioTab(null);
        // The loading text and spinner show as soon as the click lands, before the 300 ms
        // preparation ends.
        main.findViewById(R.id.play).performClick();
        assertEquals(main.getString(R.string.loading_full), shown(R.id.tv_radio_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_radio).getVisibility());
        waitPlaying();
        assertEquals(View.GONE, main.findViewById(R.id.pb_radio).getVisibility());
        assertTrue(service.isPlaying());
        assertEquals("[Morning Drive]", notifications().toString());

        // The second click pauses the same player instead of releasing it, so players.get(0) is
        // PAUSED, not END.
        main.findViewById(R.id.play).performClick();
        assertEquals(main.getString(R.string.paused), shown(R.id.tv_radio_status));
        assertEquals(R.drawable.ic_play_arrow_black, image(R.id.btn_play));
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());

        main.findViewById(R.id.play).performClick();
        waitPlaying();
        assertTrue(service.isPlaying());

        // leaving the tab stops the stream and removes its notification
        main.findViewById(R.id.ll_home).performClick();
        // Lets 200 ms pass before checking, so the tab switch and the service's stop have run.
        idle(200);
        assertFalse(service.isPlaying());
        // The newest player, whichever station it belongs to, must be released (END).
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals("[]", notifications().toString());
    }

    @Test
    public void comingUpPanelOpensWithTheNextShowsAndBackClosesIt() throws Exception {
        openRadioTab(null);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        // setPanelState only starts the slide; settle draws frames until the panel reports
        // EXPANDED.
        panel.setPanelState(PanelState.EXPANDED);
        settle(panel, PanelState.EXPANDED);
        waitFor("the coming-up list", () -> main.findViewById(R.id.list_coming_up).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.down_arrow, image(R.id.iv_arraw));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main).getVisibility());
        // Station 0's shows 1 and 2 are the next two. Each row shows a title, then a start time,
        // with no end time, so the list yields four texts.
        String[] next = onAir(0, 1).split("\\|"), after = onAir(0, 2).split("\\|");
        assertEquals("[" + next[0] + ", " + next[1] + ", " + after[0] + ", " + after[1] + "]",
                texts(main.findViewById(R.id.list_coming_up)).toString());

        // With the panel open, back only collapses the panel: the activity must not finish or show
        // the double-tap-to-exit toast.
        main.onBackPressed();
        settle(panel, PanelState.COLLAPSED);
        assertEquals(R.drawable.up_arrow, image(R.id.iv_arraw));
        assertEquals(View.GONE, main.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_coming_up).getVisibility());
        assertFalse(main.isFinishing());
        assertNotEquals(main.getString(R.string.double_tap_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWithNothingComingUpShowsTheEmptyMessage() throws Exception {
        // Station 0 is the page shown first, so emptying its shows before the tab opens leaves
        // that page with nothing coming up.
        backend.store().getJSONArray("radio").getJSONObject(0).put("shows", new JSONArray());
        openRadioTab(null);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        panel.setPanelState(PanelState.EXPANDED);
        settle(panel, PanelState.EXPANDED);
        waitFor("the empty message", () -> main.findViewById(R.id.ll_nodata_drag).getVisibility() == View.VISIBLE);
        // The message sits inside ll_nodata_drag while the list stays hidden.
        assertTrue(texts(main.findViewById(R.id.ll_nodata_drag)).contains(main.getString(R.string.nodata_availablenow)));
        assertEquals(View.GONE, main.findViewById(R.id.list_coming_up).getVisibility());
    }

    @Test
    public void switchingStationWhilePlayingStopsTheOldStream() throws Exception {
        openRadioTab(null);
        main.findViewById(R.id.play).performClick();
        waitPlaying();
        swipeToNext(main.findViewById(R.id.pager_container_radio));
        // Swiping while a stream plays releases the old player (END) at once, while the new one is
        // still loading.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(main.getString(R.string.loading_full), shown(R.id.tv_radio_status));
        waitPlaying();
        // Exactly two players: the old one is not reused and no extra one is made.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals("[Bongo Hits]", notifications().toString());
    }

    @Test
    public void aStreamThatFailsShowsNoStreamAndDropsTheNotification() throws Exception {
        openRadioTab("taifa.mp3");
        main.findViewById(R.id.play).performClick();
        // The stream named here never prepares; after 500 ms its notification is still up even
        // though nothing plays.
        idle(500);
        assertEquals("[Morning Drive]", notifications().toString());
        // the player can't reach the stream
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // A single error callback resets the whole view: status and toast read no_stream, the
        // spinner is gone and the button shows play again.
        assertEquals(main.getString(R.string.no_stream), shown(R.id.tv_radio_status));
        assertEquals(main.getString(R.string.no_stream), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.pb_radio).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black, image(R.id.btn_play));
        assertFalse(service.isPlaying());
        assertEquals("[]", notifications().toString());

        // a station whose stream can't be opened leaves no notification either
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8089/media/fm.mp3"), new IOException("unreachable"));
        swipeToNext(main.findViewById(R.id.pager_container_radio));
        assertEquals(main.getString(R.string.no_stream), shown(R.id.tv_radio_status));
        assertEquals("[]", notifications().toString());
    }

    @Test
    public void anEmptyStationListSaysThereIsNothingToPlay() throws Exception {
        // The replacement is made under the store's lock, the same lock the other tests hold when
        // they change the store.
        synchronized (backend.store()) {
            backend.store().put("radio", new JSONArray());
        }
        // openRadioTab is skipped: with no stations there are no media sources to register, so the
        // activity is built directly.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.ll_radio).performClick();
        waitFor("the answer", () -> main.getString(R.string.nodata_availablenow).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.ll_progress).getVisibility());
        // isShown is false when the panel or any of its ancestors is not visible.
        assertFalse(main.findViewById(R.id.sliding_layout).isShown());
    }
}
