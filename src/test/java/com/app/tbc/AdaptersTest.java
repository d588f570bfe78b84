/*
 * Exercises the app's RecyclerView and expandable-list adapters under Robolectric, building each
 * adapter over synthetic rows and binding rows by hand as a scrolling list would. One test rebinds
 * a recycled holder from an untagged row to a tagged one and checks the tag view's visibility.
 * Another signs in, makes every request fail, taps each adapter's favourite, alert or read control
 * and bounds the requests sent. The last checks that repeated search heart taps start no new
 * Volley dispatcher threads.
 */
package com.app.tbc;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.tbc.Adapters.Adapter_all_breakingnews_list;
import com.app.tbc.Adapters.Adapter_allnews_bottom_list;
import com.app.tbc.Adapters.Adapter_allnews_grid_list;
import com.app.tbc.Adapters.Adapter_expand_alert_listing;
import com.app.tbc.Adapters.Adapter_fea_contct_list;
import com.app.tbc.Adapters.Adapter_ls_schedule_list;
import com.app.tbc.Adapters.Adapter_myfavourite_list;
import com.app.tbc.Adapters.Adapter_notification_list;
import com.app.tbc.Adapters.Adapter_search;
import com.app.tbc.Adapters.Adapter_top_stories_list;
import com.app.tbc.Adapters.Adapter_trading_news;
import com.app.tbc.Adapters.Adapter_video_series;
import com.app.tbc.Adapters.Adpter_cat_details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The list adapters that the feeds, search, categories, series, live TV and notifications share. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends AppTest {

    /**
     * Makes one row per tag, each with every key the adapters read. Text keys get the key name
     * plus the row index so rows differ: rows("", "world, sport") yields cat_title0 with empty
     * news_tags and cat_title1 with news_tags "world, sport". Ids are "1" and every flag "0", so
     * no row starts as favourite, paid, series or alert.
     */
    private static ArrayList<HashMap<String, String>> rows(String... tags) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < tags.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            for (String key : new String[]{"cat_title", "news_add_by", "news_add_time", "news_title", "news_video_length",
                    "news_video_parent_id", "time_ago", "vs_title", "vs_description", "vs_start_time", "vs_end_time",
                    "news_description", "cat_id", "cat_name", "rs_id"}) {
                row.put(key, key + i);
            }
            row.put("news_id", "1");
            row.put("vs_id", "1");
            row.put("noti_id", "1");
            // Image URLs point at port 8089, where AppTest runs the backend.
            row.put("news_image_url", "http://127.0.0.1:8089/media/none.jpg");
            row.put("vs_cover_url", "http://127.0.0.1:8089/media/none.jpg");
            for (String key : new String[]{"is_favourite", "news_is_paid", "news_is_video_series", "is_alert", "noti_view", "noti_flag"}) {
                row.put(key, "0");
            }
            row.put("news_type", "1");
            row.put("news_tags", tags[i]);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Factories rather than adapters, so each call gives a new adapter over new rows and nothing
     * carries between tests or loop passes. Order matters: the tag test takes only the first six.
     */
    private static final List<Function<Activity, RecyclerView.Adapter>> NEWS_LISTS = Arrays.asList(
            a -> new Adapter_allnews_grid_list(a, rows("", "world, sport")),
            a -> new Adapter_myfavourite_list(a, rows("", "world, sport")),
            a -> new Adapter_search(a, rows("", "world, sport")),
            a -> new Adapter_video_series(a, rows("", "world, sport")),
            a -> new Adpter_cat_details(a, rows("", "world, sport")),
            a -> new Adapter_fea_contct_list(a, rows("", "world, sport")),
            a -> new Adapter_allnews_bottom_list(a, rows("", "world, sport")),
            a -> new Adapter_all_breakingnews_list(a, rows("", "world, sport")),
            a -> new Adapter_top_stories_list(a, rows("", "world, sport")),
            a -> new Adapter_trading_news(a, rows("", "world, sport")));

    /** Binds the adapter's row at position into the holder (a new one if null), as a scrolling list does. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView parent, RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        // A null holder is created for the position's view type; a passed one is reused as is,
        // which lets the tag test rebind one holder as recycling would.
        if (holder == null) holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static RecyclerView list(Activity activity) {
        // Gives onCreateViewHolder a real parent with a layout manager to inflate against.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        return parent;
    }

    @Test
    public void aRowWithoutTagsRecycledForATaggedStoryShowsItsTags() {
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Row 0 has no tags and row 1 has two, so binding row 0 then row 1 into the same holder
        // checks that a hidden tag view is shown again; the class name in each message tells which
        // adapter failed.
        for (Function<Activity, RecyclerView.Adapter> make : NEWS_LISTS.subList(0, 6)) {
            RecyclerView.Adapter adapter = make.apply(activity);
            RecyclerView.ViewHolder holder = bind(list(activity), adapter, null, 0);
            View tags = holder.itemView.findViewById(R.id.rv_tag);
            assertEquals(adapter.getClass().getSimpleName(), View.INVISIBLE, tags.getVisibility());
            bind(list(activity), adapter, holder, 1);
            assertEquals(adapter.getClass().getSimpleName(), View.VISIBLE, tags.getVisibility());
        }
    }

    @Test
    public void aFailedFavouriteAlertOrReadRequestIsSentOnceNotWithoutEnd() throws Exception {
        // Signs in first, because failAll stops the backend that signIn posts to.
        signIn();
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        List<String> hits = failAll(403);
        List<View> taps = new ArrayList<>();
        for (Function<Activity, RecyclerView.Adapter> make : NEWS_LISTS) {
            // Ten hearts plus the schedule alert, the notification row and the expandable alert
            // child make thirteen taps, so the bound below is 39 requests.
            taps.add(bind(list(activity), make.apply(activity), null, 0).itemView.findViewById(R.id.btn_fav));
        }
        taps.add(bind(list(activity), new Adapter_ls_schedule_list(activity, rows("")), null, 0).itemView.findViewById(R.id.iv_alert));
        taps.add(bind(list(activity), new Adapter_notification_list(activity, rows("")), null, 0).itemView.findViewById(R.id.ll_notif_item_main));
        HashMap<String, ArrayList<HashMap<String, String>>> day = new HashMap<>();
        day.put("Today", rows(""));
        // Group 0, child 0 with no view to reuse, so the adapter inflates a fresh child.
        taps.add(new Adapter_expand_alert_listing(activity, Collections.singletonList("Today"), day)
                .getChildView(0, 0, true, null, list(activity)).findViewById(R.id.iv_alert));
        // Lets requests made while binding finish before the baseline is taken, so only tap
        // requests are counted.
        idle(400);
        int before = hits.size();
        for (View tap : taps) tap.performClick();
        idle(1000);
        // one request a tap; an endless retry would have sent hundreds by now
        assertTrue("requests sent: " + (hits.size() - before), hits.size() - before < 3 * taps.size());
    }

    @Test
    public void searchHeartTapsShareOneRequestQueue() throws Exception {
        signIn();
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View heart = bind(list(activity), new Adapter_search(activity, rows("")), null, 0).itemView.findViewById(R.id.btn_fav);
        // The first tap may start a request queue and its threads; only later taps are measured
        // against that count.
        heart.performClick();
        long before = dispatchers();
        for (int i = 0; i < 3; i++) heart.performClick();
        // An equal count of live NetworkDispatcher threads means the three taps reused the queue.
        idle(200);
        assertEquals(before, dispatchers());
    }

}
