/*
 * Robolectric tests of the home tab, which swaps child fragments under a section menu (AllNews,
 * Tranding_News, TopStroies, MyFavourite), each loading its feed from the local backend. Helpers
 * open the menu and pick a section, poll until a list holds enough rows, page by scrolling ns_main
 * to its end, and fake a pull-to-refresh with touch events. Expected orders are built from the
 * seeded titles in the backend store, looked up by id. Favourites are toggled both in the lists
 * and on a News_Details screen started from a list, and the change must show back in the home
 * lists. Other tests stop or refuse the backend and check that each section gives up with the
 * nointernet toast and later pages on.
 */
package com.app.tbc;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tbc.Home.AllNews;
import com.app.tbc.Home.HomeFragment;
import com.app.tbc.Home.MyFavourite;
import com.app.tbc.Home.News_Details;
import com.app.tbc.Home.SearchActivity;
import com.app.tbc.Home.TopStroies;
import com.app.tbc.Home.Tranding_News;
import com.app.tbc.Home.Video_details;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: its sections, the feeds, paging, refresh and favourites. */
public class HomeFeedTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    static Fragment section(MainActivity main) {
        // Lets pending fragment transactions run first. The section is the child fragment inside
        // fram_main_home of the HomeFragment held in fram_main; the cast fails if the home tab is
        // not showing.
        idle(100);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
        return home.getChildFragmentManager().findFragmentById(R.id.fram_main_home);
    }

    /**
     * Opens the section menu through ll_top_selection, taps the section row, then idles so the
     * fragment swap has run before the caller looks at it.
     */
    static void choose(MainActivity main, int sectionId) {
        main.findViewById(R.id.ll_top_selection).performClick();
        main.findViewById(sectionId).performClick();
        idle(100);
    }

    /** The list once it shows at least n rows. */
    static RecyclerView list(Activity screen, int id, int n) {
        // Checks that the view and its adapter exist before counting, since sections build their
        // lists only after their data arrives.
        waitFor(n + " rows", () -> screen.findViewById(id) != null && ((RecyclerView) screen.findViewById(id)).getAdapter() != null
                && ((RecyclerView) screen.findViewById(id)).getAdapter().getItemCount() >= n);
        return screen.findViewById(id);
    }

    static String title(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tv_new_title)).getText().toString();
    }

    /**
     * Reads every row the adapter reports through row(), in adapter order.
     */
    static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(title(rv, i));
        return out;
    }

    /** The seeded title of a story. */
    static String newsTitle(Backend backend, int id) {
        // Ids are compared as strings. JSON errors are rethrown unchecked, and an id that is not
        // seeded fails with an AssertionError.
        try {
            JSONArray news = backend.store().getJSONArray("news");
            for (int i = 0; i < news.length(); i++) {
                if (news.getJSONObject(i).getString("id").equals(String.valueOf(id))) return news.getJSONObject(i).getString("title");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no news " + id);
    }

    String newsTitle(int id) {
        return newsTitle(backend, id);
    }

    /** Scrolls the screen's scroll view to its end, as a fling to the bottom does. */
    static void scrollToEnd(Activity screen) {
        NestedScrollView ns = screen.findViewById(R.id.ns_main);
        // scrollTo clamps to the scroll range, so scrolling by the child's full height lands at
        // the bottom; this is what starts the next page request.
        ns.scrollTo(0, ns.getChildAt(0).getHeight());
    }

    /** Pulls the list down past the refresh distance; the spinner's settle animation then ends as a frame would end it. */
    /** The next page answers "3": the bottom spinner goes, and a further scroll asks for nothing. */
    static void assertPagingEnds(Activity screen) {
        // The first scroll asks for the last page; once that page answers, the bottom spinner
        // goes. The second scroll must then leave it GONE, showing no further page is requested.
        View more = screen.findViewById(R.id.ll_bottom_refresh);
        scrollToEnd(screen);
        waitFor("the end of the list", () -> more.getVisibility() == View.GONE);
        scrollToEnd(screen);
        assertEquals(View.GONE, more.getVisibility());
    }

    static void pull(Activity screen) throws Exception {
        SwipeRefreshLayout srl = screen.findViewById(R.id.swipe_refresh_layout);
        // Scrolls to the top first, since the pull only starts a refresh from there.
        srl.findViewById(R.id.ns_main).scrollTo(0, 0);
        // The drag presses at y=100, moves in 50-pixel steps up to 1160, and releases at 1200,
        // about 1100 pixels down.
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y < 1200; y += 50) srl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1200, 0));
        assertTrue(srl.isRefreshing());
        // View.onAnimationEnd is protected, hence the reflection and setAccessible. It is called
        // only on children that still hold an animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < srl.getChildCount(); i++) if (srl.getChildAt(i).getAnimation() != null) end.invoke(srl.getChildAt(i));
    }

    static void assertOpens(Class<?> screen, String newsId, int position, int flag) {
        // Takes the next started Intent. Missing extras read as -1, so an absent position or flag
        // fails against the expected value.
        Intent it = nextStarted();
        assertEquals(screen.getName(), it.getComponent().getClassName());
        assertEquals(newsId, it.getStringExtra("news_id"));
        assertEquals(position, it.getIntExtra("position", -1));
        assertEquals(flag, it.getIntExtra("flag", -1));
    }

    static void assertAsksToLogIn(Activity on) {
        // A null peek means the tap started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login));
        // on the screen the user is on
        assertEquals(on, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        // Dismissed so the dialog does not stay over later steps.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Opens the News_Details screen the list started, taps its heart and goes back; true if the story is now a favourite. */
    static boolean toggleOnDetails(Backend backend, String newsId) {
        return toggleOnDetails(backend, newsId, 1);
    }

    /**
     * Builds the started News_Details itself so the test can tap its heart on that screen. For
     * each tap it records the backend state, waits until the heart icon differs, and checks the
     * store flipped. Back then returns to the list, and the backend's final state is returned.
     */
    static boolean toggleOnDetails(Backend backend, String newsId, int taps) {
        Intent it = nextStarted();
        assertEquals(News_Details.class.getName(), it.getComponent().getClassName());
        assertEquals(newsId, it.getStringExtra("news_id"));
        News_Details details = Robolectric.buildActivity(News_Details.class, it).setup().get();
        waitFor("the story", () -> details.findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        ImageView heart = details.findViewById(R.id.btn_fav);
        for (int i = 0; i < taps; i++) {
            boolean was = isFavourite(backend, newsId);
            heart.performClick();
            // the screen's heart follows the reply, right after it has written back to the list
            waitFor("the favourite toggled", () -> hearted(heart) != was);
            assertEquals(!was, isFavourite(backend, newsId));
        }
        details.onBackPressed();
        return isFavourite(backend, newsId);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void sectionsMenuSwitchesSectionsAndBackClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab opens on AllNews.
        assertTrue(section(main) instanceof AllNews);
        View menu = main.findViewById(R.id.linear_main), overlay = main.findViewById(R.id.ll_transprent_view);
        main.findViewById(R.id.ll_top_selection).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back with the menu open only hides the menu and overlay. The screen does not finish and
        // no toast appears.
        main.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(main.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        choose(main, R.id.ll_trending);
        assertTrue(section(main) instanceof Tranding_News);
        // The top label takes the chosen section's title.
        assertEquals(main.getString(R.string.trending), ((TextView) main.findViewById(R.id.tv_top_selection)).getText().toString());
        assertEquals(View.GONE, menu.getVisibility());
        choose(main, R.id.ll_top_stories);
        assertTrue(section(main) instanceof TopStroies);
        // favourites are for signed-in users: a guest is asked to log in and stays where he was
        choose(main, R.id.ll_myfav);
        assertAsksToLogIn(main);
        // After the refused favourites choice, the previous section stays and the menu is closed.
        assertTrue(section(main) instanceof TopStroies);
        assertEquals(View.GONE, menu.getVisibility());

        main.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        // another tab: the home views, kept in static fields, go with their screen
        main.findViewById(R.id.ll_menu).performClick();
        idle(100);
        assertNull(HomeFragment.cv_menuview);
        assertNull(HomeFragment.ll_all_news);
    }

    @Test
    public void allNewsShowsTheHomeFeedAndOpensItemsByType() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a guest gets every category: latest 1..7 (1 leads), breaking 1, 2, 6, 19, the most viewed of each category
        RecyclerView grid = list(main, R.id.rv_allnews_list, 6), breaking = list(main, R.id.rv_breaking_news_list, 3),
                bottom = list(main, R.id.rv_allnews_bottom_list, 8);
        TextView lead = main.findViewById(R.id.tv_news_title);
        assertEquals(newsTitle(1), lead.getText().toString());
        // The lead story's date line must end with a relative time and the desk byline.
        assertTrue(((TextView) main.findViewById(R.id.tv_news_date)).getText().toString().endsWith("(1 hour ago) By TBC Politics Desk"));
        assertEquals(Arrays.asList("Parliament", "Budget"), texts(main.findViewById(R.id.rv_tag)));
        // The grid lists stories 2 to 7, because story 1 is shown as the lead story above it.
        assertEquals(Arrays.asList(newsTitle(2), newsTitle(3), newsTitle(4), newsTitle(5), newsTitle(6), newsTitle(7)), titles(grid));
        assertEquals(Arrays.asList(newsTitle(1), newsTitle(2), newsTitle(6), newsTitle(19)), titles(breaking));
        assertEquals(Arrays.asList(newsTitle(1), newsTitle(3), newsTitle(2), newsTitle(5), newsTitle(4), newsTitle(6), newsTitle(7),
                newsTitle(18)), titles(bottom));
        // the video in the grid shows its length; each row its tags
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.rl_video_view).getVisibility());
        assertEquals(Arrays.asList("Football", "TaifaStars"), texts(row(grid, 0).findViewById(R.id.rv_tag)));
        waitFor("the advert", () -> ((ImageView) main.findViewById(R.id.iv_ad_view)).getDrawable() != null);

        // the lead story is an article, grid item 0 a video, grid item 1 paid
        main.findViewById(R.id.news_main).performClick();
        // Each list sends its own flag with the story it opens: lead 4, grid 3, breaking 2, bottom
        // 1. The position is the row index, and 0 for the lead.
        assertOpens(News_Details.class, "1", 0, 4);
        row(grid, 0).findViewById(R.id.ll_main).performClick();
        assertOpens(Video_details.class, "2", 0, 3);
        row(breaking, 2).findViewById(R.id.ll_main).performClick();
        assertOpens(News_Details.class, "6", 2, 2);
        row(bottom, 7).findViewById(R.id.ll_main).performClick();
        assertOpens(Video_details.class, "18", 7, 1);
        row(grid, 1).findViewById(R.id.ll_main).performClick();
        // Grid row 1 is paid, so a guest's tap opens the login dialog instead of a screen.
        assertAsksToLogIn(main);
        signIn();
        row(grid, 1).findViewById(R.id.ll_main).performClick();
        // After signIn the same row opens story 3 directly.
        assertOpens(News_Details.class, "3", 1, 3);
    }

    @Test
    public void trendingAndTopStoriesPageToTheEndAndRefresh() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, R.id.ll_trending);
        // a guest's trending: all 20 stories by views, 5 a page
        RecyclerView rv = list(main, R.id.rv_tranding_news_list, 5);
        assertEquals(Arrays.asList(newsTitle(2), newsTitle(9), newsTitle(5), newsTitle(18), newsTitle(1)), titles(rv));
        // Three scrolls, for n = 10, 15 and 20, load pages 1 to 3 of five rows each.
        for (int n = 10; n <= 20; n += 5) {
            scrollToEnd(main);
            list(main, R.id.rv_tranding_news_list, n);
        }
        View more = main.findViewById(R.id.ll_bottom_refresh);
        scrollToEnd(main);
        // The bottom spinner shows while page 4 is being requested.
        assertEquals(View.VISIBLE, more.getVisibility());
        // page 4 answers "3": paging stops
        waitFor("the end of the list", () -> more.getVisibility() == View.GONE);
        scrollToEnd(main);
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(20, rv.getAdapter().getItemCount());
        pull(main);
        // A pull reloads from page 0, so the list drops back to five rows.
        waitFor("page 0 again", () -> rv.getAdapter().getItemCount() == 5);

        choose(main, R.id.ll_top_stories);
        // top stories 1, 3, 5, 7, 9 | 16, 18: the first leads, the rest are listed
        RecyclerView top = list(main, R.id.rv_topstories_list, 4);
        waitFor("the lead story", () -> newsTitle(1).equals(((TextView) main.findViewById(R.id.tv_new_title)).getText().toString()));
        assertEquals(4, top.getAdapter().getItemCount());
        scrollToEnd(main);
        // The second page adds stories 16 and 18, making six rows.
        list(main, R.id.rv_topstories_list, 6);
        assertEquals(Arrays.asList(newsTitle(3), newsTitle(5), newsTitle(7), newsTitle(9), newsTitle(16), newsTitle(18)), titles(top));
        assertPagingEnds(main);
        pull(main);
        waitFor("page 0 again", () -> top.getAdapter().getItemCount() == 4);
    }

    @Test
    public void heartsAskAGuestToLogInAndToggleForAUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main, R.id.rv_allnews_list, 6);
        // As a guest, the lead story's heart (rl_like) opens the login dialog.
        main.findViewById(R.id.rl_like).performClick();
        assertAsksToLogIn(main);
        choose(main, R.id.ll_trending);
        row(list(main, R.id.rv_tranding_news_list, 5), 0).findViewById(R.id.btn_fav).performClick();
        assertAsksToLogIn(main);
        // The guest's taps left the seeded favourites 2, 7 and 9 unchanged.
        assertEquals("[\"2\",\"7\",\"9\"]", favourites(backend).toString());

        signIn();
        // the user's categories 1, 3, 5 by views: 2, 9, 1, 11, 20
        choose(main, R.id.ll_all_news);
        choose(main, R.id.ll_trending);
        RecyclerView rv = list(main, R.id.rv_tranding_news_list, 5);
        // The test waits until row 2 holds story 1, which places it in the user's feed rather than
        // the guest's.
        waitFor("the user's trending", () -> title(rv, 2).equals(newsTitle(1)));
        ImageView heart = row(rv, 2).findViewById(R.id.btn_fav);
        assertFalse(hearted(heart));
        tapHeart(heart, "1", true);
        tapHeart(heart, "1", false);

        choose(main, R.id.ll_all_news);
        list(main, R.id.rv_allnews_list, 6);
        ImageView leadHeart = main.findViewById(R.id.rl_like).findViewById(R.id.btn_fav);
        main.findViewById(R.id.rl_like).performClick();
        waitFor("the lead story favourite", () -> hearted(leadHeart));
        assertTrue(isFavourite(backend, "1"));
        // refused, the tap is sent once and the heart stays as it was
        List<String> hits = failAll(403);
        main.findViewById(R.id.rl_like).performClick();
        // Leaves two seconds for any further request before counting what reached the backend.
        idle(2000);
        assertTrue("requests sent: " + hits.size(), hits.size() <= 2);
        assertTrue(hearted(leadHeart));
    }

    @Test
    public void myFavouritesPageAndDropUnfavouritedRows() throws Exception {
        // seven favourites, newest first: 6, 4, 3, 1, 9, 7, 2; story 9 has no tags
        JSONArray fav = favourites(backend);
        // Appending 1, 3, 4 and 6 after the seeded 2, 7 and 9 gives the newest-first order 6, 4,
        // 3, 1, 9, 7, 2.
        for (String id : new String[]{"1", "3", "4", "6"}) fav.put(id);
        // Empties the tags of the ninth seeded story, which lands in row 3 once row 0 has been
        // removed.
        backend.store().getJSONArray("news").getJSONObject(8).put("tags", "");
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, R.id.ll_myfav);
        assertTrue(section(main) instanceof MyFavourite);
        RecyclerView rv = list(main, R.id.rv_myfav_list, 5);
        assertEquals(Arrays.asList(newsTitle(6), newsTitle(4), newsTitle(3), newsTitle(1), newsTitle(9)), titles(rv));
        scrollToEnd(main);
        // The second page brings the list to all seven favourites.
        list(main, R.id.rv_myfav_list, 7);
        assertPagingEnds(main);

        // the heart removes the row; every row keeps its own tag strip
        row(rv, 0).findViewById(R.id.btn_fav).performClick();
        // Unfavouring from the list removes the row once the backend has answered.
        waitFor("row 0 removed", () -> rv.getAdapter().getItemCount() == 6);
        assertFalse(isFavourite(backend, "6"));
        assertEquals(Arrays.asList(newsTitle(4), newsTitle(3), newsTitle(1), newsTitle(9), newsTitle(7), newsTitle(2)), titles(rv));
        for (int i = 0; i < 6; i++) {
            // Only row 3, the story with no tags, has an INVISIBLE tag strip. Every other row must
            // show its own strip, so a reused row cannot carry tags over from another story.
            assertEquals("tags of row " + i, i == 3 ? View.INVISIBLE : View.VISIBLE, row(rv, i).findViewById(R.id.rv_tag).getVisibility());
        }

        // unfavouring on the story's screen removes its row too; favouring it there again leaves the other rows
        row(rv, 1).findViewById(R.id.ll_main).performClick();
        // Two taps leave story 3 a favourite again on the backend, yet its row stays gone from the
        // list.
        assertTrue(toggleOnDetails(backend, "3", 2));
        assertEquals(Arrays.asList(newsTitle(4), newsTitle(1), newsTitle(9), newsTitle(7), newsTitle(2)), titles(rv));

        // no favourites left: the empty view, whose button browses all news
        while (favourites(backend).length() > 0) favourites(backend).remove(0);
        pull(main);
        waitFor("the empty view", () -> main.findViewById(R.id.ll_no_fav).getVisibility() == View.VISIBLE);
        // The empty view's button switches the home tab back to AllNews.
        main.findViewById(R.id.btn_browse_new).performClick();
        assertTrue(section(main) instanceof AllNews);
    }

    @Test
    public void favouriteChangedOnTheStoryComesBackToTheHomeLists() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // the user's feed: lead 1, grid 2, 4, 9, 11, 14, 13, breaking 1, 2, 19, bottom 1, 2, 4
        RecyclerView grid = list(main, R.id.rv_allnews_list, 6), breaking = list(main, R.id.rv_breaking_news_list, 3),
                bottom = list(main, R.id.rv_allnews_bottom_list, 3);
        main.findViewById(R.id.news_main).performClick();
        assertTrue(toggleOnDetails(backend, "1"));
        // The lead story's heart is checked only after a pause and resume of the home screen. The
        // list rows below are checked straight after returning from the story.
        controller.pause().resume();
        assertTrue(hearted(main.findViewById(R.id.rl_like).findViewById(R.id.btn_fav)));
        row(bottom, 2).findViewById(R.id.ll_main).performClick();
        assertTrue(toggleOnDetails(backend, "4"));
        assertTrue(hearted(row(bottom, 2).findViewById(R.id.btn_fav)));
        row(grid, 3).findViewById(R.id.ll_main).performClick();
        assertTrue(toggleOnDetails(backend, "11"));
        // Grid rows carry their heart in btn_fav1, not btn_fav.
        assertTrue(hearted(row(grid, 3).findViewById(R.id.btn_fav1)));
        row(breaking, 2).findViewById(R.id.ll_main).performClick();
        assertTrue(toggleOnDetails(backend, "19"));
        assertTrue(hearted(row(breaking, 2).findViewById(R.id.btn_fav)));

        choose(main, R.id.ll_trending);
        RecyclerView trending = list(main, R.id.rv_tranding_news_list, 5);
        // Trending row 3 is story 11, already favoured from the grid, so its heart starts filled.
        assertTrue(hearted(row(trending, 3).findViewById(R.id.btn_fav)));
        row(trending, 3).findViewById(R.id.ll_main).performClick();
        assertFalse(toggleOnDetails(backend, "11"));
        assertFalse(hearted(row(trending, 3).findViewById(R.id.btn_fav)));

        // the user's top stories: 1 leads, 9 is listed
        choose(main, R.id.ll_top_stories);
        RecyclerView top = list(main, R.id.rv_topstories_list, 1);
        ImageView leadHeart = main.findViewById(R.id.rl_like).findViewById(R.id.btn_fav);
        assertTrue(hearted(leadHeart));
        main.findViewById(R.id.news_main).performClick();
        assertFalse(toggleOnDetails(backend, "1"));
        assertFalse(hearted(leadHeart));
        // Top stories row 0 is story 9, a seeded favourite, so its heart starts filled.
        assertTrue(hearted(row(top, 0).findViewById(R.id.btn_fav)));
        row(top, 0).findViewById(R.id.ll_main).performClick();
        assertFalse(toggleOnDetails(backend, "9"));
        assertFalse(hearted(row(top, 0).findViewById(R.id.btn_fav)));
    }


    /** The next page fails while the stand-in is down: its spinner goes, and once the stand-in is back that page loads. */
    private void failNextPageThenLoadIt(MainActivity main, int listId, int rows) throws Exception {
        View more = main.findViewById(R.id.ll_bottom_refresh);
        // Stops the backend before scrolling, so the next page request fails.
        backend.stop();
        scrollToEnd(main);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The bottom spinner goes once the failed page is given up, and a nointernet toast is
        // shown.
        waitFor("the page given up", () -> more.getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // Restarts the backend on the same port and stores the new instance in the test's field.
        backend = Backend.start(8089);
        ((NestedScrollView) main.findViewById(R.id.ns_main)).scrollTo(0, 0);
        scrollToEnd(main);
        list(main, listId, rows);
    }

    @Test
    public void feedsGiveUpFailedLoadsAndPageOnFromThePageThatFailed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main, R.id.rv_allnews_list, 6);
        SwipeRefreshLayout srl = main.findViewById(R.id.swipe_refresh_layout);
        // Keeps the count that dispatchers() returns; after the failed and repeated pages it must
        // be unchanged.
        long threads = dispatchers();
        pull(main);
        waitFor("the feed refreshed", () -> !srl.isRefreshing());

        // trending: page 1 fails, then pages 1, 2 and 3 come: all 20 stories
        choose(main, R.id.ll_trending);
        list(main, R.id.rv_tranding_news_list, 5);
        // Trending page 1 fails and then loads; the loop after it fetches pages 2 and 3, reaching
        // all 20 stories.
        failNextPageThenLoadIt(main, R.id.rv_tranding_news_list, 10);
        for (int n = 15; n <= 20; n += 5) {
            scrollToEnd(main);
            list(main, R.id.rv_tranding_news_list, n);
        }
        choose(main, R.id.ll_top_stories);
        list(main, R.id.rv_topstories_list, 4);
        failNextPageThenLoadIt(main, R.id.rv_topstories_list, 6);
        assertEquals(threads, dispatchers());

        // every request is now refused: each section gives up on it
        choose(main, R.id.ll_all_news);
        list(main, R.id.rv_allnews_list, 6);
        SwipeRefreshLayout feed = main.findViewById(R.id.swipe_refresh_layout);
        failAll(403);
        pull(main);
        waitFor("the refresh given up", () -> !feed.isRefreshing());
        assertEquals(main.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        choose(main, R.id.ll_trending);
        // With every request refused, trending must still hide its progress view.
        waitFor("trending given up", () -> main.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
        int toasts = ShadowToast.shownToastCount();
        choose(main, R.id.ll_top_stories);
        // Top stories shows a new toast once it gives up.
        waitFor("top stories given up", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void myFavouritesShowRowsThatComeAfterTheEmptyViewAndGiveUpAFailedRefresh() throws Exception {
        JSONArray fav = favourites(backend);
        // Removes index 2 before index 1, so the lower index still points at the intended entry;
        // only the seeded first favourite, story 2, remains.
        fav.remove(2);
        fav.remove(1);
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, R.id.ll_myfav);
        RecyclerView rv = list(main, R.id.rv_myfav_list, 1);
        View none = main.findViewById(R.id.ll_no_fav), rows = main.findViewById(R.id.ll_main);
        // story 7 is favoured on another device; here the user drops story 2 (the empty view) as a refresh is on its way
        synchronized (backend.store()) {
            fav.put("7");
        }
        // Dropping story 2 empties the list, and the refresh started right after brings story 7
        // back.
        row(rv, 0).findViewById(R.id.btn_fav).performClick();
        pull(main);
        SwipeRefreshLayout srl = main.findViewById(R.id.swipe_refresh_layout);
        waitFor("the refresh", () -> !srl.isRefreshing());
        // Once the refresh ends, the rows are shown and the empty view is hidden.
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(Arrays.asList(newsTitle(7)), titles(rv));

        long threads = dispatchers();
        pull(main);
        waitFor("the list refreshed", () -> !srl.isRefreshing());
        // A further refresh must leave the dispatchers() count unchanged.
        assertEquals(threads, dispatchers());

        failAll(403);
        pull(main);
        waitFor("the refresh given up", () -> !srl.isRefreshing());
        assertEquals(main.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectionsLeftBeforeTheirRefreshOrAnAnswerLetTheAppRunOn() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main, R.id.rv_allnews_list, 6);
        // Each pair holds a section's menu row and the list that section shows.
        int[][] next = {{R.id.ll_trending, R.id.rv_tranding_news_list}, {R.id.ll_top_stories, R.id.rv_topstories_list},
                {R.id.ll_myfav, R.id.rv_myfav_list}, {R.id.ll_all_news, R.id.rv_allnews_list}};
        for (int[] section : next) {
            // Each round starts a refresh and leaves the section at once. The idle lets the
            // refresh answer arrive after the section has gone, and the new section must still
            // load.
            pull(main);
            choose(main, section[0]);
            idle(1600);
            list(main, section[1], 1);
        }
        // the lead story is withdrawn as the user taps its heart and moves on (the stand-in answers once he has): an error message
        int toasts = ShadowToast.shownToastCount();
        // The store is removed from, the heart tapped and the section changed while the test holds
        // the store's lock, so a backend thread that also locks the store can answer only after
        // the section has changed.
        synchronized (backend.store()) {
            backend.store().getJSONArray("news").remove(0);
            main.findViewById(R.id.rl_like).performClick();
            choose(main, R.id.ll_trending);
        }
        list(main, R.id.rv_tranding_news_list, 1);
        idle(1000);
        // The failed heart reply arriving after the section has changed shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
