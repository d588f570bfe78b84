/*
 * Robolectric tests for the account tab's list screens: alerts, downloads, categories and
 * notifications. Each test writes its data into the user() record, opens the screen through the
 * account tab, and waits on views or adapter counts. It then flings or scrolls to pull further
 * pages, and checks the rendered rows, the footer loader ll_bottom_refresh, the toasts and the
 * user record after each action. Calling failAll partway through makes the later requests fail.
 * Reopening a screen with open() then checks how a failed first page or an empty list is shown.
 */
package com.app.tbc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tbc.Account.Alerts;
import com.app.tbc.Account.Download;
import com.app.tbc.Account.ManageCategories;
import com.app.tbc.Account.MyAccount;
import com.app.tbc.Account.Notification;
import com.app.tbc.Category.Category_Details;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.News_Details;
import com.app.tbc.LiveStriming.LiveStriming;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab's lists: alerts, downloads, categories and notifications. */
public class AccountListsTest extends AppTest {

    /** Signs in, opens the account tab and the screen behind one of its rows. */
    private static <T extends Activity> T fromAccountTab(int row, Class<T> screen) throws Exception {
        // Signing in first makes accountTab wait for the profile before any row is clicked.
        signIn();
        AccountTest.accountTab().getView().findViewById(row).performClick();
        // follow() returns the activity that the row click started.
        return follow(screen);
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---------------------------------------------------------------- alerts

    private void alerts(String... vsIds) throws Exception {
        JSONArray alerts = new JSONArray();
        // Each alert gets usa_id "9" + its vs_id and a time of 0; for example, alerts("4") writes
        // {usa_id "94", vs_id "4", time 0}.
        for (String id : vsIds) alerts.put(new JSONObject().put("usa_id", "9" + id).put("vs_id", id).put("time", 0));
        user().put("alerts", alerts);
    }

    private static List<String> groups(ExpandableListAdapter a) {
        List<String> out = new ArrayList<>();
        // Each entry is the group header followed by the child count in brackets, for example
        // "<date> (3)", so one list comparison checks both the grouping and the group sizes.
        for (int g = 0; g < a.getGroupCount(); g++) out.add(a.getGroup(g) + " (" + a.getChildrenCount(g) + ")");
        return out;
    }

    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // The pattern gives the full month name, a two-digit day, a comma with no space, and a
        // four-digit year, in the default locale. This has to match the screen's group headers
        // exactly.
        return new SimpleDateFormat("MMMM dd,yyyy").format(c.getTime());
    }

    /** Removes an alert with its row's alert icon. */
    private static void removeAlert(ExpandableListView list, int group, int child) {
        // getChildView builds a new row (convertView is null) and its alert icon is clicked. This
        // works only because the adapter attaches the remove listener while building the row.
        list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.iv_alert).performClick();
    }

    @Test
    public void alertsAreGroupedByDatePagedAndRemoved() throws Exception {
        // Six alerts are seeded; the first page shows five of them.
        alerts("4", "101", "201", "202", "203", "301");
        Alerts screen = fromAccountTab(R.id.ll_alert, Alerts.class);
        ExpandableListView list = screen.findViewById(R.id.lv_expand_alert);
        waitFor("the alerts", () -> list.getVisibility() == View.VISIBLE);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // The first page holds three groups with 1, 1 and 3 children, five alerts in all.
        assertEquals(Arrays.asList(day(0) + " (1)", day(1) + " (1)", day(2) + " (3)"), groups(a));

        // Flinging to the end of the list requests the next page, which adds the sixth alert as a
        // fourth group.
        list.fling(20000);
        waitFor("the next page", () -> a.getGroupCount() == 4);
        assertEquals(day(3) + " (1)", groups(a).get(3));
        list.fling(20000);
        // The footer appears for a third request and is hidden again when that page brings
        // nothing.
        waitFor("the page after the last", () -> shown(screen, R.id.ll_bottom_refresh));
        waitFor("the end of the alerts", () -> !shown(screen, R.id.ll_bottom_refresh));
        // Once the end is reached, another fling must not show the loader again, which means no
        // further request is made.
        list.fling(20000);
        idle(1500);
        assertFalse(shown(screen, R.id.ll_bottom_refresh));

        // Removing the only child of the first group drops that group, and the record goes from
        // six alerts to five.
        removeAlert(list, 0, 0);
        waitFor("the removal", () -> a.getGroupCount() == 3);
        assertEquals(day(1) + " (1)", groups(a).get(0));
        assertEquals(5, user().getJSONArray("alerts").length());
    }

    @Test
    public void aFailedAlertsPageHidesItsLoaderAndAFailedFirstPageShowsNoData() throws Exception {
        alerts("4", "101", "201", "202", "203", "301");
        Alerts screen = fromAccountTab(R.id.ll_alert, Alerts.class);
        ExpandableListView list = screen.findViewById(R.id.lv_expand_alert);
        waitFor("the alerts", () -> list.getVisibility() == View.VISIBLE);
        // Requests fail only from this point on, so the first page has loaded and only the paging
        // request fails.
        failAll(403);
        list.fling(20000);
        waitFor("the next page", () -> shown(screen, R.id.ll_bottom_refresh));
        waitFor("the failed page", () -> !shown(screen, R.id.ll_bottom_refresh));
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // The failed page leaves the three loaded groups in place.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // A new screen opened while requests still fail shows ll_nodata instead of a list.
        Alerts again = open(Alerts.class, new Intent());
        waitFor("no data", () -> shown(again, R.id.ll_nodata));
    }

    @Test
    public void withoutAlertsTheScreenSaysSo() throws Exception {
        alerts("4");
        Alerts screen = fromAccountTab(R.id.ll_alert, Alerts.class);
        ExpandableListView list = screen.findViewById(R.id.lv_expand_alert);
        waitFor("the alerts", () -> list.getVisibility() == View.VISIBLE);
        // Removing the single alert empties both the screen and the record.
        removeAlert(list, 0, 0);
        waitFor("no alerts", () -> shown(screen, R.id.ll_nodata));
        assertEquals(0, user().getJSONArray("alerts").length());

        Alerts again = open(Alerts.class, new Intent());
        waitFor("no alerts", () -> shown(again, R.id.ll_nodata));
    }

    // ---------------------------------------------------------------- downloads

    private void downloads(String... newsIds) throws Exception {
        JSONArray downloads = new JSONArray();
        for (int i = 0; i < newsIds.length; i++) {
            // dwn_id is "8" + the index, and time falls by one per entry starting at 1000. For
            // example, downloads("10", "4") gives {80, 10, 1000} and {81, 4, 999}.
            downloads.put(new JSONObject().put("dwn_id", "8" + i).put("news_id", newsIds[i]).put("time", 1000 - i));
        }
        user().put("downloads", downloads);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_new_title)).getText().toString());
        }
        return out;
    }

    private static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // metaState is 0. The event goes back to the pool with recycle() after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Swipes a download row to the left and taps the delete option it uncovers. */
    private static void swipeAndDelete(Download screen, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The swipe starts 20 px inside the row's right edge, at its vertical centre.
        float y = at[1] + row.getHeight() / 2f, x = at[0] + row.getWidth() - 20;
        touch(screen, MotionEvent.ACTION_DOWN, x, y);
        // Twenty moves of 20 px each drag the finger 400 px to the left.
        for (int dx = 20; dx <= 400; dx += 20) touch(screen, MotionEvent.ACTION_MOVE, x - dx, y);
        touch(screen, MotionEvent.ACTION_UP, x - 400, y);
        View delete = row.findViewById(R.id.delete);
        // The foreground must have moved left by at least the delete view's width, so the delete
        // view is fully uncovered.
        assertTrue(row.findViewById(R.id.rowFG).getTranslationX() <= -delete.getWidth());
        delete.getLocationInWindow(at);
        // DOWN then UP at the centre of the delete view acts as a tap there.
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + delete.getWidth() / 2f, y);
        touch(screen, MotionEvent.ACTION_UP, at[0] + delete.getWidth() / 2f, y);
    }

    @Test
    public void downloadsArePagedAndATapOpensTheItem() throws Exception {
        // Seven downloads: five on the first page and two on the second.
        downloads("10", "4", "1", "2", "3", "5", "6");
        Download screen = fromAccountTab(R.id.ll_download, Download.class);
        RecyclerView list = screen.findViewById(R.id.rv_download_list);
        // The adapter stays null until the first page arrives.
        waitFor("the downloads", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals("Farmers prepare for the harvest", titles(list).get(0));

        // Scrolling to the last row of the first page loads the second page.
        list.scrollToPosition(4);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 7);
        list.scrollToPosition(6);
        waitFor("the page after the last", () -> shown(screen, R.id.ll_bottom_refresh));
        waitFor("the end of the downloads", () -> !shown(screen, R.id.ll_bottom_refresh));
        // Scrolling back to the top and down again after the end must not show the footer.
        list.scrollToPosition(0);
        idle(100);
        list.scrollToPosition(6);
        idle(100);
        assertFalse(shown(screen, R.id.ll_bottom_refresh));
        assertEquals("East African leaders meet in Arusha", titles(list).get(list.getChildCount() - 1));

        // Position 6 is the last seeded download, news id "6". Tapping it sets
        // PreferenceUtil.download_icon to 1 before News_Details opens.
        list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.ll_main).performClick();
        assertEquals(1, PreferenceUtil.download_icon);
        News_Details details = follow(News_Details.class);
        assertEquals("6", details.getIntent().getStringExtra("news_id"));
        // a favourite set on the opened item stays with that item
        ImageView heart = details.findViewById(R.id.btn_fav);
        heart.performClick();
        // The heart is considered set once its drawable was created from like_selected.
        waitFor("the favourite", () -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.like_selected);
        // The favourite is stored under the id of the opened item, "6".
        assertTrue(user().getJSONArray("favourites").toString().contains("\"6\""));
    }

    @Test
    public void swipingARowRevealsDeleteWhichRemovesTheDownload() throws Exception {
        downloads("10", "4");
        Download screen = fromAccountTab(R.id.ll_download, Download.class);
        RecyclerView list = screen.findViewById(R.id.rv_download_list);
        waitFor("the downloads", () -> list.getChildCount() == 2);

        swipeAndDelete(screen, list.getChildAt(0));
        waitFor("the deletion", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(screen.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
        // Deleting the first row removes the entry for news "10", and only the second seeded entry
        // is left.
        assertEquals("[{\"dwn_id\":\"81\",\"news_id\":\"4\",\"time\":999}]", user().getJSONArray("downloads").toString());
        // The idle gives RecyclerView time to lay out again before its children are read.
        idle(100);
        assertEquals(Arrays.asList("New fibre link reaches Dodoma"), titles(list));

        swipeAndDelete(screen, list.getChildAt(0));
        // Deleting the last download shows ll_no_download, and a fresh screen shows it too.
        waitFor("no downloads", () -> shown(screen, R.id.ll_no_download));
        Download again = open(Download.class, new Intent());
        waitFor("no downloads", () -> shown(again, R.id.ll_no_download));
    }

    @Test
    public void twoDeletesBeforeTheFirstAnswerRemoveTheirOwnRows() throws Exception {
        downloads("10", "4", "1");
        Download screen = fromAccountTab(R.id.ll_download, Download.class);
        RecyclerView list = screen.findViewById(R.id.rv_download_list);
        waitFor("the downloads", () -> list.getChildCount() == 3);
        // The third row's title is saved before any delete, so the check does not depend on later
        // layout.
        String last = titles(list).get(2);

        swipeAndDelete(screen, list.getChildAt(0));
        Thread.sleep(500); // the first answer is in, not yet handled
        // After the first delete, the row at index 1 is the second seeded item. Both deletes must
        // remove the rows that were actually swiped, leaving only the third.
        swipeAndDelete(screen, list.getChildAt(1));
        waitFor("the deletions", () -> list.getAdapter().getItemCount() == 1);
        idle(100);
        assertEquals(Arrays.asList(last), titles(list));
        // The record agrees with the screen: one download remains.
        assertEquals(1, user().getJSONArray("downloads").length());
    }

    @Test
    public void aFailedDownloadsPageHidesItsFooterAndAFailedFirstPageShowsNoDownloads() throws Exception {
        downloads("10", "4", "1", "2", "3", "5", "6");
        Download screen = fromAccountTab(R.id.ll_download, Download.class);
        RecyclerView list = screen.findViewById(R.id.rv_download_list);
        waitFor("the downloads", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Only the second-page request fails, and the five loaded rows stay.
        failAll(403);
        list.scrollToPosition(4);
        waitFor("the next page", () -> shown(screen, R.id.ll_bottom_refresh));
        waitFor("the failed page", () -> !shown(screen, R.id.ll_bottom_refresh));
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertEquals(5, list.getAdapter().getItemCount());

        // A new screen whose first page fails shows ll_no_download.
        Download again = open(Download.class, new Intent());
        waitFor("no downloads", () -> shown(again, R.id.ll_no_download));
    }

    // ---------------------------------------------------------------- categories

    @Test
    public void aFailedCategoryLoadOrSaveHidesTheProgress() throws Exception {
        ManageCategories screen = fromAccountTab(R.id.ll_manag_cat, ManageCategories.class);
        RecyclerView grid = screen.findViewById(R.id.rv_category_list);
        // The grid shows eight categories.
        waitFor("the categories", () -> grid.getChildCount() == 8);
        // The save fails. The progress dialog closes, the screen stays open, and the nointernet
        // toast appears.
        failAll(403);
        screen.findViewById(R.id.btn_update).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        waitFor("the save to give up", () -> !saving.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());

        // The toast is reset so the check below can only match a toast from the reopened screen's
        // failed load.
        ShadowToast.reset();
        open(ManageCategories.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the load to give up", () -> !loading.isShowing());
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manageCategoriesShowsTheTickedOnesAndSavesTheChange() throws Exception {
        ManageCategories screen = fromAccountTab(R.id.ll_manag_cat, ManageCategories.class);
        RecyclerView grid = screen.findViewById(R.id.rv_category_list);
        waitFor("the categories", () -> grid.getChildCount() == 8);
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.ll_selction).getVisibility() == View.VISIBLE) {
                ticked.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_cat_text)).getText().toString());
            }
        }
        // The categories that start out ticked, in grid order.
        assertEquals(Arrays.asList("Politics", "Sport", "Technology"), ticked);

        // Rows 0, 2 and 4 are tapped. Update is then refused with the plsselect_cat toast, and the
        // stored categories read 1,3,5.
        for (int i : new int[]{0, 2, 4}) grid.getChildAt(i).findViewById(R.id.rl_main_item).performClick();
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals(screen.getString(R.string.plsselect_cat), ShadowToast.getTextOfLatestToast());
        assertEquals("1,3,5", user().getString("categories"));

        idle(100);
        // Ticking rows 1 and 7 is saved as "2,8", so row p is sent as id p+1 here.
        grid.getChildAt(1).findViewById(R.id.rl_main_item).performClick();
        grid.getChildAt(7).findViewById(R.id.rl_main_item).performClick();
        screen.findViewById(R.id.btn_update).performClick();
        waitFor("the saved categories", screen::isFinishing);
        assertEquals(screen.getString(R.string.cat_upsate_success), ShadowToast.getTextOfLatestToast());
        assertEquals("2,8", user().getString("categories"));
        // The saved selection is also written to the preferences under selectcat.
        assertEquals("2,8", PreferenceUtil.getData(screen).getString("selectcat", ""));
    }

    // ---------------------------------------------------------------- notifications

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_noti_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void notificationsArePagedAndATapMarksItReadAndOpensItsTarget() throws Exception {
        signIn();
        // Static fields keep their values between tests in the same JVM, so these are set to 0
        // before MainActivity is built.
        MainActivity.flag_notification_screen = 0;
        PreferenceUtil.MyFirebaseMessagingService = 0;
        // The controller is kept so that main can be paused and resumed around the Notification
        // screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ll_profile).performClick();
        idle(200);
        MyAccount tab = (MyAccount) main.get().getSupportFragmentManager().findFragmentById(R.id.fram_main);
        tab.getView().findViewById(R.id.btn_notification).performClick();
        Notification screen = follow(Notification.class);
        // Pausing main mirrors it being covered by the Notification screen.
        main.pause();
        RecyclerView list = screen.findViewById(R.id.rv_notification_list);
        waitFor("the notifications", () -> list.getChildCount() == 5);
        // tv_small_option is shown once there are notifications.
        assertTrue(shown(screen, R.id.tv_small_option));
        assertEquals(Arrays.asList("Breaking news", "Sport", "TBC Live", "TBC Taifa", "Television"), rows(list));

        NestedScrollView scroll = screen.findViewById(R.id.ns_main);
        // The list sits inside a NestedScrollView, so scrolling that view to the bottom triggers
        // paging. An offset of 10000 is clamped to the real end.
        scroll.scrollTo(0, 10000);
        // The second page adds one notification, making six.
        waitFor("the next page", () -> list.getChildCount() == 6);
        assertEquals("Subscription", rows(list).get(5));
        idle(100);
        scroll.scrollTo(0, 10000);
        // The footer shows as soon as the bottom is reached again.
        assertTrue(shown(screen, R.id.ll_bottom_refresh));
        waitFor("the end of the notifications", () -> !shown(screen, R.id.ll_bottom_refresh));
        // Scrolling back up and down after the end must not show the footer.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 10000);
        assertFalse(shown(screen, R.id.ll_bottom_refresh));

        // The second row opens Category_Details with cat_id "3" and cat_name "Sport", and adds its
        // id "2" to the read list.
        list.getChildAt(1).performClick();
        Intent category = nextStarted();
        assertEquals(Category_Details.class.getName(), category.getComponent().getClassName());
        assertEquals("3", category.getStringExtra("cat_id"));
        assertEquals("Sport", category.getStringExtra("cat_name"));
        assertEquals("[\"2\"]", user().getJSONArray("read").toString());

        // The third row marks "3" as read and closes the list. When main resumes, its fram_main
        // holds LiveStriming.
        list.getChildAt(2).performClick();
        waitFor("the notification list to close", screen::isFinishing);
        assertEquals("[\"2\",\"3\"]", user().getJSONArray("read").toString());
        main.resume();
        idle(200);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.fram_main) instanceof LiveStriming);
    }

    @Test
    public void failedNotificationRequestsGiveUp() throws Exception {
        Notification screen = fromAccountTab(R.id.btn_notification, Notification.class);
        RecyclerView list = screen.findViewById(R.id.rv_notification_list);
        waitFor("the notifications", () -> list.getChildCount() == 5);
        // The returned list records each request path, so its size counts the requests.
        List<String> paths = failAll(403);
        // Clear all fails after exactly one request, and the list stays visible.
        screen.findViewById(R.id.tv_small_option).performClick();
        idle(500);
        assertEquals(1, paths.size());
        assertTrue(shown(screen, R.id.ns_main));

        ((NestedScrollView) screen.findViewById(R.id.ns_main)).scrollTo(0, 10000);
        // The footer shows for the failing second page and is then hidden.
        assertTrue(shown(screen, R.id.ll_bottom_refresh));
        waitFor("the failed page", () -> !shown(screen, R.id.ll_bottom_refresh));
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // The five rows from the first page remain.
        assertEquals(5, list.getChildCount());

        // A screen whose first load fails shows ll_no_notification and hides ll_progress.
        Notification again = open(Notification.class, new Intent());
        waitFor("the empty message", () -> shown(again, R.id.ll_no_notification));
        assertFalse(shown(again, R.id.ll_progress));
    }

    @Test
    public void clearAllLeavesTheEmptyMessage() throws Exception {
        Notification screen = fromAccountTab(R.id.btn_notification, Notification.class);
        waitFor("the notifications", () -> shown(screen, R.id.tv_small_option));
        // Clear all hides the list and shows the empty message. The record then holds six cleared
        // entries, covering both pages.
        screen.findViewById(R.id.tv_small_option).performClick();
        waitFor("the empty message", () -> shown(screen, R.id.ll_no_notification));
        assertFalse(shown(screen, R.id.ns_main));
        assertEquals(6, user().getJSONArray("cleared").length());

        Notification again = open(Notification.class, new Intent());
        waitFor("the empty message", () -> shown(again, R.id.ll_no_notification));
        // After clearing, a new screen has nothing to clear, so tv_small_option stays hidden.
        assertFalse(shown(again, R.id.tv_small_option));
    }
}
