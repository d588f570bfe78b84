package com.app.tbc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.tbc.Category.Category_Details;
import com.app.tbc.Home.SearchActivity;
import com.app.tbc.Home.Video_details;
import com.app.tbc.Home.Video_series;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.app.tbc.HomeFeedTest.assertAsksToLogIn;
import static com.app.tbc.HomeFeedTest.assertPagingEnds;
import static com.app.tbc.HomeFeedTest.assertOpens;
import static com.app.tbc.HomeFeedTest.list;
import static com.app.tbc.HomeFeedTest.pull;
import static com.app.tbc.HomeFeedTest.scrollToEnd;
import static com.app.tbc.HomeFeedTest.titles;
import static com.app.tbc.HomeFeedTest.toggleOnDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the home tab, and the categories tab with each category's news. */
public class SearchCategoryTest extends AppTest {
    /**
     * Null until refuseAll runs; after that it holds port 8089 in the backend's place, and
     * stopRefusing frees it.
     */
    private HttpServer refusing;

    private String newsTitle(int id) {
        return HomeFeedTest.newsTitle(backend, id);
    }

    private SearchActivity searchFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_search).performClick();
        // The home tab's search button starts SearchActivity, and follow hands back that instance.
        return follow(SearchActivity.class);
    }

    private static RecyclerView search(SearchActivity screen, String keyword, int rows) {
        ((EditText) screen.findViewById(R.id.ed_search)).setText(keyword);
        screen.findViewById(R.id.btn_search).performClick();
        // Waits for the list to become visible, then for the given number of rows, and checks the
        // adapter holds exactly that many, so a longer result also fails.
        waitFor("results for " + keyword, () -> screen.findViewById(R.id.rv_serch_list).getVisibility() == View.VISIBLE);
        RecyclerView rv = list(screen, R.id.rv_serch_list, rows);
        assertEquals(rows, rv.getAdapter().getItemCount());
        return rv;
    }

    /** The categories tab: taps the tile of the category named. */
    private static Category_Details openCategory(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_menu).performClick();
        RecyclerView tiles = list(main, R.id.rv_category_list, 8);
        List<String> names = new ArrayList<>();
        // The first text in each tile is its name, so collecting them checks both the order and
        // that exactly eight tiles show.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) names.add(texts(row(tiles, i)).get(0));
        // Fashion is switched off in the stand-in
        assertEquals(Arrays.asList("Politics", "Business", "Sport", "Entertainment", "Technology", "Internationals", "Science", "Travel"), names);
        // Taps the tile at the name's position, then checks that the details toolbar shows the
        // same name.
        row(tiles, names.indexOf(name)).findViewById(R.id.rl_main_item).performClick();
        Category_Details details = follow(Category_Details.class);
        assertEquals(name, ((TextView) details.findViewById(R.id.tv_tool_title)).getText().toString());
        return details;
    }

    @Test
    public void searchByKeywordOpensResultsAndAnEmptyKeywordAsksForOne() {
        SearchActivity screen = searchFromHome();
        // With the field still empty, the click only toasts; no adapter is ever set on the list.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals(screen.getString(R.string.type_please), ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) screen.findViewById(R.id.rv_serch_list)).getAdapter());

        // the three parts of a video series, newest first
        RecyclerView rv = search(screen, "digital", 3);
        assertEquals(Arrays.asList(newsTitle(14), newsTitle(13), newsTitle(12)), titles(rv));
        // Row 0's tag list shows its two tags in this order.
        assertEquals(Arrays.asList("Skills", "Digital"), texts(row(rv, 0).findViewById(R.id.rv_tag)));
        row(rv, 1).findViewById(R.id.ll_main).performClick();
        // nextStarted reads the intent the tap on row 1 fired.
        assertEquals(Video_series.class.getName(), nextStarted().getComponent().getClassName());
        // part 3 is paid: a guest is asked to log in, as for the heart
        row(rv, 0).findViewById(R.id.ll_main).performClick();
        assertAsksToLogIn(screen);
        row(rv, 0).findViewById(R.id.btn_fav).performClick();
        assertAsksToLogIn(screen);

        // A second search replaces the list with a single row.
        rv = search(screen, "taifa stars", 1);
        row(rv, 0).findViewById(R.id.ll_main).performClick();
        assertOpens(Video_details.class, "2", 0, 11);
    }

    @Test
    public void aSearchThatFindsNothingIsOfflineOrFailsEndsItsProgress() throws Exception {
        SearchActivity screen = searchFromHome();
        View progress = screen.findViewById(R.id.ll_progress);
        ((EditText) screen.findViewById(R.id.ed_search)).setText("zzzz");
        screen.findViewById(R.id.btn_search).performClick();
        waitFor("the answer", () -> progress.getVisibility() == View.GONE);
        // An unmatched keyword ends the progress and echoes the keyword in quotes in the toast.
        assertEquals("No news found for \"zzzz\"", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the click is refused at once and the progress never appears, so
        // it can be asserted GONE without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());

        // The saved NetworkInfo is put back so the third search reaches the server, where
        // failAll(403) makes the requests fail.
        shadowOf(cm).setActiveNetworkInfo(network);
        failAll(403);
        screen.findViewById(R.id.btn_search).performClick();
        // The progress is up while the request is outstanding and goes only after the request is
        // given up; a server error also toasts the no-internet text.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("the search given up", () -> progress.getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryTilesOpenTheirNewsPagedToTheEnd() throws Exception {
        // Sport gets four older stories, 21-24 (22 paid): seven, a page of five and one of two
        JSONArray news = backend.store().getJSONArray("news");
        for (int i = 21; i <= 24; i++) {
            // Each extra story is a copy of news entry 8, a Sport story, made by a toString round
            // trip so entry 8 itself stays unchanged; only id, age, paid and title are overridden.
            // Ages 30 + 21 = 51 up to 54 place them after the existing Sport stories.
            news.put(new JSONObject(news.getJSONObject(8).toString()).put("id", String.valueOf(i)).put("age", 30 + i)
                    .put("paid", i == 22 ? "1" : "0").put("title", "Sport story " + i));
        }
        Category_Details screen = openCategory("Sport");
        RecyclerView rv = list(screen, R.id.rv_cat_details_list, 5);
        // The first page is full at five rows: three existing Sport stories, then stories 21 and
        // 22.
        assertEquals(Arrays.asList(newsTitle(2), newsTitle(9), newsTitle(19), "Sport story 21", "Sport story 22"), titles(rv));
        // Reaching the end loads the second page of two rows, making seven; assertPagingEnds then
        // checks that no further page follows.
        scrollToEnd(screen);
        list(screen, R.id.rv_cat_details_list, 7);
        assertPagingEnds(screen);
        assertEquals(7, rv.getAdapter().getItemCount());

        row(rv, 0).findViewById(R.id.ll_main).performClick();
        assertOpens(Video_details.class, "2", 0, 10);
        // Row 4 is story 22, the paid one, so a guest is asked to log in.
        row(rv, 4).findViewById(R.id.ll_main).performClick();
        assertAsksToLogIn(screen);
        row(rv, 1).findViewById(R.id.btn_fav).performClick();
        assertAsksToLogIn(screen);
    }

    /** From the home tab or the categories tab, to the profile tab and back: the new categories tab's view. */
    private static View categoriesAgain(MainActivity main) {
        // Leaving for the profile tab and returning replaces the categories fragment, so each call
        // starts a fresh load.
        main.findViewById(R.id.ll_profile).performClick();
        main.findViewById(R.id.ll_menu).performClick();
        // Pending transactions are run so fram_main already holds the new fragment when its view
        // is read.
        main.getSupportFragmentManager().executePendingTransactions();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.fram_main).getView();
        waitFor("the categories tab's load", () -> tab.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
        return tab;
    }

    /**
     * In the stand-in's place, a server that answers every request with 401 and a body, which Volley hands to the retry
     * policy (a 401 without a body fails before the policy is asked). Returns the bodies of the news pages asked for.
     */
    private List<String> refuseAll() throws Exception {
        // The backend is stopped first because the new server binds the same address; 50 is the
        // connection backlog.
        backend.stop();
        List<String> pages = new CopyOnWriteArrayList<>();
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 50);
        refusing.createContext("/", ex -> {
            // With \A as the delimiter, next() returns the whole body as one token; an empty body
            // has no token and is skipped.
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            if (body.hasNext()) {
                String page = body.next();
                // Only bodies naming page_id, the news page requests, are recorded. The
                // CopyOnWriteArrayList lets the server thread add entries while the test thread
                // reads them.
                if (page.contains("page_id")) pages.add(page);
            }
            // The declared length of 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(401, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        refusing.start();
        return pages;
    }

    @After
    public void stopRefusing() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (refusing != null) refusing.stop(0);
    }

    @Test
    public void categoriesTabLoadsOnOneQueueAndEndsALoadThatFailsOrIsLeft() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        categoriesAgain(main);
        // The thread count after the first reload is the baseline; two more loads must not add
        // threads.
        long threads = dispatchers();
        categoriesAgain(main);
        categoriesAgain(main);
        assertEquals(threads, dispatchers());

        // the stand-in answers a server error, also after the user has left the tab
        synchronized (backend.store()) {
            backend.store().remove("categories");
        }
        categoriesAgain(main);
        assertEquals(main.getString(R.string.nodata_availablenow), ShadowToast.getTextOfLatestToast());
        // The tab is left mid-load twice, and 2 s pass, so the failing answers arrive after their
        // fragments are gone; the test relies on nothing crashing then.
        main.findViewById(R.id.ll_profile).performClick();
        main.findViewById(R.id.ll_menu).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.ll_profile).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        idle(2000);

        refuseAll();
        // With every answer a 401 carrying a body, a fresh load ends with the no-internet toast.
        categoriesAgain(main);
        assertEquals(main.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryNewsRefreshesOnOneQueueAndEndsAFailedPageOrRefresh() throws Exception {
        // Opened directly with the extras that Category_Details reads. Without the stories another
        // test adds, Sport (id 3) shows three rows.
        Category_Details screen = open(Category_Details.class, new Intent(RuntimeEnvironment.getApplication(), Category_Details.class)
                .putExtra("cat_name", "Sport").putExtra("cat_id", "3"));
        RecyclerView rv = list(screen, R.id.rv_cat_details_list, 3);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
        long threads = dispatchers();
        // Two refreshes, each waited out, must leave the thread count at its baseline.
        for (int i = 0; i < 2; i++) {
            pull(screen);
            waitFor("the refresh", () -> !refresh.isRefreshing());
        }
        assertEquals(threads, dispatchers());

        // the stand-in answers a server error to a later page and to a refresh, then the news again
        View none = screen.findViewById(R.id.tv_nodata);
        View more = screen.findViewById(R.id.ll_bottom_refresh);
        Object news;
        synchronized (backend.store()) {
            // The removed news array is kept so it can be put back unchanged.
            news = backend.store().remove("news");
        }
        scrollToEnd(screen);
        // A failed later page shows tv_nodata, and the refresh after it must still stop its
        // spinner.
        waitFor("the failed page", () -> none.getVisibility() == View.VISIBLE);
        pull(screen);
        waitFor("the failed refresh", () -> !refresh.isRefreshing());
        synchronized (backend.store()) {
            backend.store().put("news", news);
        }
        pull(screen);
        // Once the news is back, a refresh shows the list again and hides both the empty view and
        // the bottom loader.
        waitFor("the refresh", () -> !refresh.isRefreshing() && rv.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(View.GONE, more.getVisibility());

        List<String> pages = refuseAll();
        scrollToEnd(screen);
        // The bottom loader shows right away and hides only once the request against the 401
        // server is given up.
        assertEquals(View.VISIBLE, more.getVisibility());
        waitFor("the bottom loader to stop", () -> more.getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // the next scroll asks for the same page again
        screen.findViewById(R.id.ns_main).scrollTo(0, 0);
        scrollToEnd(screen);
        // Scrolling to the top and back to the end asks for the page again. pages holds both
        // attempts, and the second still asks for page_id 1, so a failed page does not move paging
        // forward.
        waitFor("the page asked again", () -> pages.size() == 2 && more.getVisibility() == View.GONE);
        assertTrue(pages.get(1).contains("\"page_id\":1"));

        pull(screen);
        waitFor("the refresh to stop", () -> !refresh.isRefreshing());
        // A refresh that fails keeps the three rows already shown.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    @Test
    public void aUsersFavouritesOnSearchResultsAndCategoryNews() throws Exception {
        // The hearts are tapped as a signed-in user; tapHeart takes the story id and the state the
        // heart should reach.
        signIn();
        SearchActivity screen = searchFromHome();
        RecyclerView rv = search(screen, "zanzibar", 2);
        assertEquals(Arrays.asList(newsTitle(8), newsTitle(16)), titles(rv));
        tapHeart(row(rv, 0).findViewById(R.id.btn_fav), "8", true);
        row(rv, 1).findViewById(R.id.ll_main).performClick();
        // The favourite set on the details screen must show on the list row on return.
        assertTrue(toggleOnDetails(backend, "16"));
        assertTrue(hearted(row(rv, 1).findViewById(R.id.btn_fav)));

        Category_Details politics = openCategory("Politics");
        RecyclerView news = list(politics, R.id.rv_cat_details_list, 3);
        tapHeart(row(news, 2).findViewById(R.id.btn_fav), "20", true);
        row(news, 0).findViewById(R.id.ll_main).performClick();
        assertTrue(toggleOnDetails(backend, "1"));
        assertTrue(hearted(row(news, 0).findViewById(R.id.btn_fav)));
    }
}
