/*
 * Robolectric tests that open the article screen, the video screen, the series list and the
 * view-link video screen against the local test backend. They check what each screen shows, which
 * screen it starts next, and what the backend's JSON store records afterwards. Each screen gets
 * its story id through the "news_id" extra. A test waits until the screen's sv_main scroll view
 * turns VISIBLE before it reads any content. Changes that happen on the backend, such as view
 * counts and favourites, are polled with waitFor because the screens send their requests off the
 * test thread.
 */
package com.app.tbc;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.News_Details;
import com.app.tbc.Home.Video_details;
import com.app.tbc.Home.Video_details_deeplink;
import com.app.tbc.Home.Video_series;
import com.app.tbc.Login.Login;


import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News_Details, Video_details, Video_series and the deep link, against the backend stand-in. */
public class DetailsTest extends AppTest {
    /**
     * Runs before every test and puts the static PreferenceUtil.download_icon back to 0. A static
     * field keeps its value between tests that share a class loader, so a download state left by
     * one test could otherwise show up in the next.
     */
    @Before
    public void fresh() {
        PreferenceUtil.download_icon = 0;
    }

    /**
     * Reads a story's current "views" counter straight from the backend store by a linear search
     * over the "news" array. An id that is not seeded throws an AssertionError instead of falling
     * back to optInt's default of 0, which could hide a wrong id behind a count check.
     */
    private int views(String newsId) {
        JSONArray all = backend.store().optJSONArray("news");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("id").equals(newsId)) return all.optJSONObject(i).optInt("views");
        }
        throw new AssertionError("no news " + newsId);
    }

    /**
     * Builds the Intent these tests use to open any detail screen: the target class plus the story
     * id under "news_id".
     */
    private static Intent details(Class<?> screen, String newsId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("news_id", newsId);
    }

    /**
     * Blocks until sv_main is VISIBLE, which marks the details as loaded. It returns the same
     * screen, so it can wrap an open or follow call inline.
     */
    private static <T extends android.app.Activity> T loaded(T screen) {
        waitFor("the details", () -> screen.findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from, read through
     * its Robolectric shadow. This lets a test compare an icon with constants such as
     * R.drawable.like and R.drawable.like_selected. It throws ClassCastException if the view is
     * not an ImageView.
     */
    private static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void leadStoryOpensTheArticleWithImageTagsAndRelatedItems() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The null check comes first because ns_main may not be inflated yet while the home feed
        // is still loading; isShown then confirms the lead story is on screen before the test taps
        // news_main.
        waitFor("the lead story", () -> main.findViewById(R.id.ns_main) != null && main.findViewById(R.id.ns_main).isShown());
        main.findViewById(R.id.news_main).performClick();
        News_Details article = loaded(follow(News_Details.class));

        assertEquals("Parliament passes the new national budget", ((TextView) article.findViewById(R.id.tv_new_title)).getText().toString());
        assertEquals("Members of Parliament in Dodoma voted for the budget after a week of debate.",
                ((TextView) article.findViewById(R.id.tv_new_details)).getText().toString());
        // Only the fixed byline at the end is compared; the date text before the closing
        // parenthesis is not asserted.
        assertTrue(((TextView) article.findViewById(R.id.tv_news_date)).getText().toString().endsWith(") By TBC Politics Desk"));
        waitFor("the image", () -> ((ImageView) article.findViewById(R.id.news_image)).getDrawable() != null);
        RecyclerView tags = article.findViewById(R.id.rv_tag);
        // Tag chips are read in order: the first TextView of rows 0 and 1 of rv_tag must be
        // "Parliament" and then "Budget".
        assertEquals(Arrays.asList("Parliament", "Budget"), Arrays.asList(texts(row(tags, 0)).get(0), texts(row(tags, 1)).get(0)));
        RecyclerView related = article.findViewById(R.id.rv_featur_and_contact_list);
        assertEquals(Arrays.asList("Local elections timetable announced", "New hospital wing opens in Mwanza",
                "Taifa Stars win in Dar es Salaam", "Shilling steady against the dollar", "New fibre link reaches Dodoma"),
                column(related, R.id.tv_new_title));
        // Opening the article makes the screen report a view to the backend. The test polls until
        // story 1's stored counter reads 421, since the report arrives asynchronously.
        waitFor("the view counted", () -> views("1") == 421);

        // a related video opens its own screen; a paid related item asks a guest to log in
        row(related, 2).findViewById(R.id.ll_main).performClick();
        // Related row 2 is a video, so the tap starts Video_details rather than News_Details,
        // carrying story id "2".
        assertEquals("2", follow(Video_details.class).getIntent().getStringExtra("news_id"));
        row(related, 0).findViewById(R.id.ll_main).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_login)).performClick();
        follow(Login.class);
    }

    @Test
    public void favouriteAndShareOnTheArticle() throws Exception {
        // The user signs in first; without it a tap on the heart opens the login dialog instead,
        // as aGuestIsAskedToLogInForFavourites shows.
        signIn();
        News_Details article = loaded(open(News_Details.class, details(News_Details.class, "4")));
        // Before any tap the heart is drawn from R.drawable.like, meaning story 4 is not yet a
        // favourite of this user.
        assertEquals(R.drawable.like, drawn(article.findViewById(R.id.btn_fav)));

        article.findViewById(R.id.btn_fav).performClick();
        // Each tap flips both the icon and the backend's favourite list. The icon is polled
        // because it changes only after the server replies; the store is then checked directly.
        waitFor("the favourite", () -> drawn(article.findViewById(R.id.btn_fav)) == R.drawable.like_selected);
        assertTrue(isFavourite(backend, "4"));
        article.findViewById(R.id.btn_fav).performClick();
        waitFor("the favourite removed", () -> drawn(article.findViewById(R.id.btn_fav)) == R.drawable.like);
        assertFalse(isFavourite(backend, "4"));

        article.findViewById(R.id.btn_share).performClick();
        // Share starts an ACTION_CHOOSER whose EXTRA_INTENT holds the real send Intent. The shared
        // text is read from that inner Intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the assertion message, so a failure prints what was actually
        // shared.
        assertTrue(text, text.contains("Read New fibre link reaches Dodoma on TBC app") && text.contains("normal.php?news_id=4"));
    }

    @Test
    public void aGuestIsAskedToLogInForFavourites() {
        // No signIn here, so the heart on an article must open the login dialog, and its login
        // button must start Login.
        News_Details article = loaded(open(News_Details.class, details(News_Details.class, "4")));
        article.findViewById(R.id.btn_fav).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_login)).performClick();
        follow(Login.class);

        Video_details video = loaded(open(Video_details.class, details(Video_details.class, "2")));
        video.findViewById(R.id.btn_fav).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_signup)).performClick();
        // Signup is compared by class name because it is not imported into this test.
        assertEquals("com.app.tbc.Login.Signup", nextStarted().getComponent().getClassName());
    }

    @Test
    public void gridVideoPlaysGoesFullScreenAndBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the latest grid", () -> main.findViewById(R.id.rv_allnews_list) != null
                && ((RecyclerView) main.findViewById(R.id.rv_allnews_list)).getAdapter() != null);
        row(main.findViewById(R.id.rv_allnews_list), 0).findViewById(R.id.ll_main).performClick();
        // The Video_details Intent is built through an ActivityController rather than follow, so
        // fullScreenAndBack can drive that screen's lifecycle afterwards.
        ActivityController<Video_details> controller = Robolectric.buildActivity(Video_details.class, nextStarted()).setup();
        Video_details video = loaded(controller.get());

        GiraffePlayer player = ((VideoView) video.findViewById(R.id.video_view)).getPlayer();
        // The streamed file is served by the local backend on port 8089 under /media/.
        // DownloadsTest fetches the same bytes from there.
        assertEquals("http://127.0.0.1:8089/media/video.mp4", player.getVideoPath());
        assertTrue(player.isPlaying());
        assertEquals(3, player.getAspectRatio());
        // The second view, video_view1, stays GONE while video_view plays the stream.
        assertEquals(View.GONE, video.findViewById(R.id.video_view1).getVisibility());
        assertEquals("Taifa Stars win in Dar es Salaam", ((TextView) video.findViewById(R.id.tv_new_title)).getText().toString());
        assertEquals(5, ((RecyclerView) video.findViewById(R.id.rv_video_details_list)).getAdapter().getItemCount());
        // The screen reports a view on open; story 2's stored counter is expected to reach 911.
        waitFor("the view counted", () -> views("2") == 911);

        fullScreenAndBack(controller, player, () -> video.findViewById(R.id.btn_down).performClick());
        video.findViewById(R.id.btn_back).performClick();
        // btn_back finishes the screen instead of only leaving full screen.
        assertTrue(video.isFinishing());
    }

    @Test
    public void seriesListsItsVideosAndOpensOne() throws Exception {
        News_Details article = loaded(open(News_Details.class, details(News_Details.class, "4")));
        // Row 1 of story 4's related list is a series, so the tap starts Video_series instead of a
        // detail screen.
        row(article.findViewById(R.id.rv_featur_and_contact_list), 1).findViewById(R.id.ll_main).performClick();
        Video_series series = follow(Video_series.class);
        RecyclerView list = series.findViewById(R.id.rv_video_series_list);
        // The series list stays hidden until its page has loaded.
        waitFor("the series", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Digital skills, part 1", "Digital skills, part 2", "Digital skills, part 3"),
                column(list, R.id.tv_new_title));

        // a guest's heart asks for a login on this screen's own window
        row(list, 1).findViewById(R.id.btn_fav).performClick();
        assertSame(series, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        row(list, 0).findViewById(R.id.ll_main).performClick();
        Video_details video = loaded(follow(Video_details.class));
        // A video opened from a series carries flag 5 in its Intent.
        assertEquals(5, video.getIntent().getIntExtra("flag", 0));
        assertEquals("Digital skills, part 1", ((TextView) video.findViewById(R.id.tv_new_title)).getText().toString());
    }

    @Test
    public void viewLinkOpensTheVideoAndBackLeadsHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/share/normal_v.php?news_id=2"));
        // The manifest must route an ACTION_VIEW on normal_v.php to Video_details_deeplink;
        // resolveActivity checks that routing without starting anything.
        assertEquals(Video_details_deeplink.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Video_details_deeplink video = loaded(open(Video_details_deeplink.class, link));
        GiraffePlayer player = ((VideoView) video.findViewById(R.id.video_view)).getPlayer();
        assertTrue(player.isPlaying());
        assertEquals("Taifa Stars win in Dar es Salaam", ((TextView) video.findViewById(R.id.tv_new_title)).getText().toString());

        // Back on a screen reached by link does not just close it. It starts MainActivity and
        // finishes this screen.
        video.onBackPressed();
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // A bitwise test is used because other flags may be set alongside FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(video.isFinishing());
    }

    @Test
    public void aLinkWithoutNewsIdIsRefused() {
        // Not wrapped in loaded(), because a link without news_id makes the screen finish and
        // toast url_unhandle before any details show.
        Video_details_deeplink video = open(Video_details_deeplink.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/share/normal_v.php")));
        assertTrue(video.isFinishing());
        assertEquals(video.getString(R.string.url_unhandle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArticleWithoutRelatedItemsIsShown() throws Exception {
        // Edits happen under the store's lock so they do not interleave with a backend thread
        // reading the same JSONArray.
        synchronized (backend.store()) {
            JSONArray all = backend.store().getJSONArray("news");
            // Walks backwards so each remove(i) shifts only indexes already visited. Only story 4
            // remains, leaving the article with no related items.
            for (int i = all.length() - 1; i >= 0; i--) if (!all.getJSONObject(i).optString("id").equals("4")) all.remove(i);
        }
        News_Details article = loaded(open(News_Details.class, details(News_Details.class, "4")));
        // With nothing related to load, the progress view must still end up GONE.
        assertEquals(View.GONE, article.findViewById(R.id.ll_progress).getVisibility());
        assertEquals("New fibre link reaches Dodoma", ((TextView) article.findViewById(R.id.tv_new_title)).getText().toString());
    }

    @Test
    public void aFailedLoadEndsTheSpinnerWithAMessage() throws Exception {
        // failAll(403) makes the backend refuse every request; the list it returns is read
        // afterwards as the requests that reached it.
        List<String> hits = failAll(403);
        android.app.Activity[] screens = {open(News_Details.class, details(News_Details.class, "4")),
                open(Video_details.class, details(Video_details.class, "2")),
                open(Video_details_deeplink.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/share/normal_v.php?news_id=2"))),
                open(Video_series.class, new Intent(RuntimeEnvironment.getApplication(), Video_series.class).putExtra("video_parent_id", "7"))};
        for (android.app.Activity screen : screens) {
            waitFor("the spinner to end on " + screen, () -> screen.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
        }
        // One toast per screen: four screens, four toasts, the latest being nointernet.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(screens[0].getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // Exactly four requests reached the backend, one per screen, so no screen sent its failed
        // load again.
        assertEquals(4, hits.size());
    }
}
