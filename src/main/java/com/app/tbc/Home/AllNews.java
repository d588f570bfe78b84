/*
 * Fragment for the home news feed. Once its view is built it posts to the "getHome" endpoint, and
 * the reply fills three static lists and one static featured item. Those drive a vertical list, a
 * two-column grid, a horizontal breaking-news row and a featured-story card. Pull-to-refresh runs
 * the same load after a short delay. The featured card's like button posts to "favouriteNews" and
 * repaints its icon. The lists, adapters and featured item are static, so details_change and
 * resumefor_firstnews let other screens push favourite changes into state that outlives any one
 * fragment instance.
 */
package com.app.tbc.Home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Adapters.Adapter_all_breakingnews_list;
import com.app.tbc.Adapters.Adapter_allnews_bottom_list;
import com.app.tbc.Adapters.Adapter_allnews_grid_list;
import com.app.tbc.Adapters.Adapter_tag;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view references below are per instance and set in init(). The data lists and adapters are
 * static so the static details_change can reach them from other classes; every instance shares
 * them.
 */
public class AllNews extends Fragment {

    /**
     * Adapter over categoryTopMost_list. It is rebuilt on each successful load and stays null
     * until the first one, which details_change relies on.
     */
    private static Adapter_allnews_bottom_list allnewsBottomList;
    private static Adapter_allnews_grid_list allnewsGridList;
    private ImageView iv_ad_view, iv_news_img;
    private RecyclerView rv_allnews_bottom_list, rv_allnews_list, rv_breaking_news_list, rv_tag;
    /**
     * Holds the latest items after the first one, because index 0 goes to first_news instead. It
     * is cleared and refilled on each successful load.
     */
    private static ArrayList<HashMap<String, String>> latest_list = new ArrayList<>();
    private static ArrayList<HashMap<String, String>> breaking_list = new ArrayList<>();
    private static ArrayList<HashMap<String, String>> categoryTopMost_list = new ArrayList<>();
    /**
     * Featured story shown in the top card. Each successful load with at least one latest item
     * replaces it with a new map; until then it is an empty map.
     */
    private static HashMap<String, String> first_news = new HashMap<>();
    /**
     * Like icon of the featured card. The load, fav_api and onResume each choose like_selected or
     * like from first_news' "is_favourite".
     */
    private static ImageView btn_fav;
    private View view;
    private NestedScrollView ns_main;
    private LinearLayout ll_progress;
    private TextView tv_news_title, tv_news_date, tv_paid, vid_time;
    private float width;
    /**
     * Bound to the Looper of the thread that creates the fragment; it runs the delayed reload
     * posted by pull-to-refresh.
     */
    private Handler handler = new Handler();
    private Context context;
    private RelativeLayout news_main, rl_like, rl_video_view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private static Adapter_all_breakingnews_list breakingnewsList;
    private CardView cardBreakingNews;
    /**
     * onResume repaints the like icon only when this is 1, then resets it to 0. It is public
     * static so other classes can request that repaint.
     */
    public static int resumefor_firstnews = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_all_news, container, false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Screen width in density-independent pixels: pixels divided by density, so 1080 px at
        // density 3.0 gives 360.
        width = displayMetrics.widthPixels / displayMetrics.density;
        // Kept so the network callbacks can reach Picasso, preferences and resources through one
        // reference.
        context = getActivity();
        // init() looks views up through the view field, so it must run after the inflate above.
        init();
        return view;
    }

    private void init() {
        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        // Tints the pull-to-refresh spinner with the app's primary colour.
        swipe_refresh_layout.setColorSchemeColors(getActivity().getResources().getColor(
                R.color.colorPrimary));
        rl_like = view.findViewById(R.id.rl_like);
        news_main = view.findViewById(R.id.news_main);
        ns_main = view.findViewById(R.id.ns_main);
        ll_progress = view.findViewById(R.id.ll_progress);
        iv_ad_view = view.findViewById(R.id.iv_ad_view);
        cardBreakingNews = view.findViewById(R.id.card_AllNews_BreakingNews);
        iv_news_img = view.findViewById(R.id.iv_news_img);
        btn_fav = view.findViewById(R.id.btn_fav);
        tv_news_title = view.findViewById(R.id.tv_news_title);
        tv_news_date = view.findViewById(R.id.tv_news_date);
        tv_paid = view.findViewById(R.id.tv_paid);
        vid_time = view.findViewById(R.id.vid_time);
        rl_video_view = view.findViewById(R.id.rl_video_view);
        rv_tag = view.findViewById(R.id.rv_tag);

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // With a connection, the reload starts 1500 ms after the pull. The refresh spinner
                // is turned off when allnews_api's request succeeds or fails.
                if (InternetConnection.checkConnection(getActivity())) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // By the time the 1500 ms pass the fragment may have been detached,
                            // and allnews_api reads resources, which a detached fragment cannot
                            // supply.
                            if (!isAdded()) return;
                            allnews_api();
                        }
                    }, 1500);


                } else {
                    // Without a connection no request is made, so the spinner is stopped here
                    // instead of in allnews_api's callbacks.
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }

            }
        });

        rv_allnews_bottom_list = view.findViewById(R.id.rv_allnews_bottom_list);
        // The bottom list scrolls vertically and shows categoryTopMost_list.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_allnews_bottom_list.setLayoutManager(mLayoutManager);

        rv_allnews_list = view.findViewById(R.id.rv_allnews_list);
        // Two-column grid for latest_list, the latest items minus the featured one.
        rv_allnews_list.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        rv_breaking_news_list = view.findViewById(R.id.rv_breaking_news_list);
        // Horizontal single row for breaking_list.
        rv_breaking_news_list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        rl_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Login is stored as the string "is_login", compared case-insensitively with "1".
                // Only logged-in users with a connection reach fav_api; others get the
                // sign-up/login dialog.
                if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {

                    if (InternetConnection.checkConnection(getActivity())) {
                        // Always likes or unlikes the featured story, whose id comes from the last
                        // successful load.
                        fav_api(first_news.get("news_id"));
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }
            }
        });


        // Routes a tap on the featured card. Free items ("news_is_paid" equal to "0") open for
        // everyone, while paid ones need a login. news_type "2" means video: it opens Video_series
        // by parent id when "news_is_video_series" is anything but "0", and Video_details
        // otherwise. All other types open News_Details.
        news_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (first_news.get("news_is_paid").equalsIgnoreCase("0")) {
                    if (first_news.get("news_type").equalsIgnoreCase("2")) {
                        if (!first_news.get("news_is_video_series").equalsIgnoreCase("0")) {
                            Intent intent = new Intent(getActivity(), Video_series.class);
                            intent.putExtra("video_parent_id", first_news.get("news_video_parent_id"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), Video_details.class);
                            intent.putExtra("news_id", first_news.get("news_id"));
                            intent.putExtra("position", 0);
                            // Flag 4 and position 0 match details_change's first_news branch, so
                            // the details screen can report a favourite change back to this
                            // featured item.
                            intent.putExtra("flag", 4);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), News_Details.class);
                        intent.putExtra("news_id", first_news.get("news_id"));
                        intent.putExtra("position", 0);
                        intent.putExtra("flag", 4);
                        startActivity(intent);
                    }
                } else {
                    // The paid path repeats the same routing, but only behind the login check.
                    if (PreferenceUtil.getData(getActivity())
                            .getString("is_login", "")
                            .equalsIgnoreCase("1")) {
                        if (first_news.get("news_type").equalsIgnoreCase("2")) {
                            if (!first_news.get("news_is_video_series").equalsIgnoreCase("0")) {
                                Intent intent = new Intent(getActivity(), Video_series.class);
                                intent.putExtra("video_parent_id", first_news.get("news_video_parent_id"));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), Video_details.class);
                                intent.putExtra("news_id", first_news.get("news_id"));
                                intent.putExtra("position", 0);
                                intent.putExtra("flag", 4);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), News_Details.class);
                            intent.putExtra("news_id", first_news.get("news_id"));
                            intent.putExtra("position", 0);
                            intent.putExtra("flag", 4);
                            startActivity(intent);
                        }
                    } else {
                        MainActivity.dialog_signup_login();
                    }
                }
            }
        });

        // Both branches hide the content and show the progress view. Without a connection only a
        // toast follows, so the progress view stays up until a later load succeeds.
        if (InternetConnection.checkConnection(getActivity())) {
            ns_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            allnews_api();
        } else {
            ns_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the application's tracking each time the fragment resumes.
        BaseApplication.getInstance().trackScreenView("Home-> AllNews Screen");
        if (resumefor_firstnews == 1) {
            // Reads the favourite state that details_change's flag 4 may have written while
            // another screen was in front.
            if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                btn_fav.setImageResource(R.drawable.like_selected);
            } else {
                btn_fav.setImageResource(R.drawable.like);
            }
            resumefor_firstnews = 0;
        }
    }

    /**
     * Builds the request body from stored preferences. Logged-in users send their security key,
     * user id, selected categories and language flag. Guests send empty values, is_login "0" and
     * lang "1". "first_key" is sent in both cases.
     */
    private void allnews_api() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("first_key", PreferenceUtil.Apikey);
            if (PreferenceUtil.getData(getActivity())
                    .getString("is_login", "")
                    .equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(context).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(context).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getActivity())
                        .getString("is_login", ""));
                jsonObject.put("categories", PreferenceUtil.getData(context).getString("selectcat", ""));
                jsonObject.put("lang", PreferenceUtil.getData(context).getString("language_flag", ""));
            } else {
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("categories", "");
                jsonObject.put("lang", "1");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // POSTs the JSON body to the configured base URL plus "getHome". Volley calls the
        // listeners below on the main thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "getHome", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Activity activity = getActivity();
                // The reply can arrive after the fragment is detached, when getActivity() is null
                // and the views must not be touched.
                if (activity == null || !isAdded()) {
                    return;
                }
                try {
                    // Status "1" is success, "400" sends the user back to login, and any other
                    // status only shows a no-data toast.
                    if (response.getString("status").equalsIgnoreCase("1")) {

                        JSONObject data = response.getJSONObject("data");
                        // The ad banner image is loaded from the URL in "adImage".
                        Picasso.with(context).load(data.getString("adImage")).into(iv_ad_view);
                        JSONArray latest = data.getJSONArray("latest");
                        JSONArray breaking = data.getJSONArray("breaking");
                        JSONArray categoryTopMost = data.getJSONArray("categoryTopMost");
                        // Clearing before refilling makes a refresh replace the lists instead of
                        // appending to them.
                        latest_list.clear();
                        breaking_list.clear();
                        categoryTopMost_list.clear();
                        // Each item is copied into a string map with the same keys in all three
                        // loops. getString throws JSONException on a missing key, which abandons
                        // the rest of the parse in the catch below, so the lists can be left
                        // partly filled and the views not updated.
                        for (int i = 0; i < latest.length(); i++) {
                            JSONObject json_data1 = latest.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("news_id", json_data1.getString("news_id"));
                            hashMap.put("cat_id", json_data1.getString("cat_id"));
                            hashMap.put("news_title", json_data1.getString("news_title"));
                            hashMap.put("news_description", json_data1.getString("news_description"));
                            hashMap.put("news_type", json_data1.getString("news_type"));
                            hashMap.put("news_tags", json_data1.getString("news_tags"));
                            hashMap.put("news_is_breaking", json_data1.getString("news_is_breaking"));
                            hashMap.put("news_image_url", json_data1.getString("news_image_url"));
                            hashMap.put("news_video_url", json_data1.getString("news_video_url"));
                            hashMap.put("news_is_video_series", json_data1.getString("news_is_video_series"));
                            hashMap.put("news_video_parent_id", json_data1.getString("news_video_parent_id"));
                            hashMap.put("news_video_length", json_data1.getString("news_video_length"));
                            hashMap.put("news_is_paid", json_data1.getString("news_is_paid"));
                            hashMap.put("news_status", json_data1.getString("news_status"));
                            hashMap.put("news_add_by", json_data1.getString("news_add_by"));
                            // The stored time is reformatted for display by convertUTCTime.
                            hashMap.put("news_add_time", convertUTCTime(json_data1.getString("news_add_time")));
                            hashMap.put("news_last_update_time", json_data1.getString("news_last_update_time"));
                            hashMap.put("news_views_count", json_data1.getString("news_views_count"));
                            hashMap.put("news_top_stories", json_data1.getString("news_top_stories"));
                            hashMap.put("cat_title", json_data1.getString("cat_title"));
                            hashMap.put("is_favourite", json_data1.getString("is_favourite"));
                            hashMap.put("time_ago", json_data1.getString("time_ago"));
                            // Index 0 becomes the featured story. For example, 7 latest items give
                            // 1 featured item and 6 grid items. If "latest" is empty, first_news
                            // keeps its previous map.
                            if (i == 0) {
                                first_news = hashMap;
                            } else {
                                latest_list.add(hashMap);
                            }
                        }
                        for (int i = 0; i < breaking.length(); i++) {
                            JSONObject json_data1 = breaking.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("news_id", json_data1.getString("news_id"));
                            hashMap.put("cat_id", json_data1.getString("cat_id"));
                            hashMap.put("news_title", json_data1.getString("news_title"));
                            hashMap.put("news_description", json_data1.getString("news_description"));
                            hashMap.put("news_type", json_data1.getString("news_type"));
                            hashMap.put("news_tags", json_data1.getString("news_tags"));
                            hashMap.put("news_is_breaking", json_data1.getString("news_is_breaking"));
                            hashMap.put("news_image_url", json_data1.getString("news_image_url"));
                            hashMap.put("news_video_url", json_data1.getString("news_video_url"));
                            hashMap.put("news_is_video_series", json_data1.getString("news_is_video_series"));
                            hashMap.put("news_video_parent_id", json_data1.getString("news_video_parent_id"));
                            hashMap.put("news_video_length", json_data1.getString("news_video_length"));
                            hashMap.put("news_is_paid", json_data1.getString("news_is_paid"));
                            hashMap.put("news_status", json_data1.getString("news_status"));
                            hashMap.put("news_add_by", json_data1.getString("news_add_by"));
                            hashMap.put("news_add_time", convertUTCTime(json_data1.getString("news_add_time")));
                            hashMap.put("news_last_update_time", json_data1.getString("news_last_update_time"));
                            hashMap.put("news_views_count", json_data1.getString("news_views_count"));
                            hashMap.put("news_top_stories", json_data1.getString("news_top_stories"));
                            hashMap.put("cat_title", json_data1.getString("cat_title"));
                            hashMap.put("is_favourite", json_data1.getString("is_favourite"));
                            hashMap.put("time_ago", json_data1.getString("time_ago"));
                            breaking_list.add(hashMap);
                        }
                        for (int i = 0; i < categoryTopMost.length(); i++) {
                            JSONObject json_data1 = categoryTopMost.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("news_id", json_data1.getString("news_id"));
                            hashMap.put("cat_id", json_data1.getString("cat_id"));
                            hashMap.put("news_title", json_data1.getString("news_title"));
                            hashMap.put("news_description", json_data1.getString("news_description"));
                            hashMap.put("news_type", json_data1.getString("news_type"));
                            hashMap.put("news_tags", json_data1.getString("news_tags"));
                            hashMap.put("news_is_breaking", json_data1.getString("news_is_breaking"));
                            hashMap.put("news_image_url", json_data1.getString("news_image_url"));
                            hashMap.put("news_video_url", json_data1.getString("news_video_url"));
                            hashMap.put("news_is_video_series", json_data1.getString("news_is_video_series"));
                            hashMap.put("news_video_parent_id", json_data1.getString("news_video_parent_id"));
                            hashMap.put("news_video_length", json_data1.getString("news_video_length"));
                            hashMap.put("news_is_paid", json_data1.getString("news_is_paid"));
                            hashMap.put("news_status", json_data1.getString("news_status"));
                            hashMap.put("news_add_by", json_data1.getString("news_add_by"));
                            hashMap.put("news_add_time", convertUTCTime(json_data1.getString("news_add_time")));
                            hashMap.put("news_last_update_time", json_data1.getString("news_last_update_time"));
                            hashMap.put("news_views_count", json_data1.getString("news_views_count"));
                            hashMap.put("news_top_stories", json_data1.getString("news_top_stories"));
                            hashMap.put("cat_title", json_data1.getString("cat_title"));
                            hashMap.put("is_favourite", json_data1.getString("is_favourite"));
                            hashMap.put("time_ago", json_data1.getString("time_ago"));
                            categoryTopMost_list.add(hashMap);
                        }
                        // New adapters are created on every load instead of notifying the old
                        // ones; details_change later notifies these.
                        allnewsBottomList = new Adapter_allnews_bottom_list(getActivity(), categoryTopMost_list);
                        rv_allnews_bottom_list.setAdapter(allnewsBottomList);

                        // The breaking-news card is shown only when the reply has at least one
                        // breaking item.
                        if (breaking_list.size() > 0) {
                            breakingnewsList = new Adapter_all_breakingnews_list(getActivity(), breaking_list);
                            rv_breaking_news_list.setAdapter(breakingnewsList);
                            cardBreakingNews.setVisibility(View.VISIBLE);
                        } else {
                            cardBreakingNews.setVisibility(View.GONE);
                        }

                        allnewsGridList = new Adapter_allnews_grid_list(getActivity(), latest_list);
                        rv_allnews_list.setAdapter(allnewsGridList);
                        tv_news_title.setText(first_news.get("news_title"));
                        // The date line reads "<formatted date> (<time_ago>) By <author>".
                        tv_news_date.setText(first_news.get("news_add_time") + " (" + first_news.get("time_ago") + ") By " + first_news.get("news_add_by"));
                        Picasso.with(context).load(first_news.get("news_image_url")).into(iv_news_img);
                        // Video items show the length overlay, filled from "news_video_length".
                        if (first_news.get("news_type").equalsIgnoreCase("2")) {
                            rl_video_view.setVisibility(View.VISIBLE);
                            vid_time.setText(first_news.get("news_video_length"));
                        } else {
                            rl_video_view.setVisibility(View.GONE);
                        }
                        if (first_news.get("news_is_paid").equalsIgnoreCase("1")) {
                            tv_paid.setVisibility(View.GONE);
                        } else {
                            tv_paid.setVisibility(View.GONE);
                        }
                        // The icon starts from the server's favourite flag for the featured story.
                        if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                            btn_fav.setImageResource(R.drawable.like_selected);
                        } else {
                            btn_fav.setImageResource(R.drawable.like);
                        }


                        // All whitespace is removed before splitting on commas, so "war, peace
                        // ,news" gives ["war","peace","news"]. An empty tag string gives a list
                        // with one empty string.
                        List<String> taglist = Arrays.asList(first_news.get("news_tags").replaceAll("\\s", "").split(","));
                        rv_tag.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                        Adapter_tag adapter_tag = new Adapter_tag(getActivity(), taglist);
                        rv_tag.setAdapter(adapter_tag);

                        // The content is revealed only here, on a fully parsed success.
                        ns_main.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);

                        // Ends a pull-to-refresh spinner if this load came from a refresh.
                        if (swipe_refresh_layout.isRefreshing()) {
                            swipe_refresh_layout.setRefreshing(false);
                        }
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // Status "400" hands the user to PreferenceUtil.returnLogin.
                        PreferenceUtil.returnLogin(getActivity());
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.nodata_availablenow), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the progress view and spinner keep their
                    // current state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Activity activity = getActivity();
                if (activity == null || !isAdded()) {
                    return;
                }
                // Any failure, including a server error, hides the progress view, stops the
                // spinner and shows the no-internet toast. ns_main is not made visible here, so
                // after a failed first load the content area stays hidden until a load succeeds.
                ll_progress.setVisibility(View.GONE);
                swipe_refresh_layout.setRefreshing(false);
                Toast.makeText(context, context.getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Returns an empty map, so no headers beyond Volley's own are added.
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        // Each attempt may take 20 seconds. retry() rethrows the error, so Volley gives up after
        // the first failure and calls the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // The request is queued on the application-wide Volley queue.
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the stored security key, user id and the given news id to "favouriteNews". The
     * server's reply, not the client, decides the new favourite value.
     */
    private void fav_api(final String news_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(context).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(context).getString("user_id", ""));
            jsonObject.put("news_id", news_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getActivity().getResources().getString(R.string.Base_Url) + "favouriteNews", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    // On status "1", the returned "is_favourite" is stored into first_news so
                    // onResume and later taps see it, and then the icon is repainted. Any other
                    // status shows the server's "message".
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = response.getJSONObject("data");
                        first_news.put("is_favourite", data.getString("is_favourite"));
                        if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                            btn_fav.setImageResource(R.drawable.like_selected);
                        } else {
                            btn_fav.setImageResource(R.drawable.like);
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        // Same policy as the load: a 20-second timeout, and no retry because retry() rethrows.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Static hook for other screens to push a changed favourite state back into this feed. Flag
     * picks the target: 1 is categoryTopMost_list, 2 is breaking_list, 3 is latest_list and 4 is
     * first_news. Position must be a valid index into that list, or get throws
     * IndexOutOfBoundsException. The adapter being notified is only set after a successful load;
     * before that it is null.
     */
    public static void details_change(int position, String is_favourite, int flag) {
        if (flag == 1) {
            categoryTopMost_list.get(position).put("is_favourite", is_favourite);
            allnewsBottomList.notifyDataSetChanged();
        } else if (flag == 2) {
            breaking_list.get(position).put("is_favourite", is_favourite);
            breakingnewsList.notifyDataSetChanged();
        } else if (flag == 3) {
            latest_list.get(position).put("is_favourite", is_favourite);
            allnewsGridList.notifyDataSetChanged();
        } else if (flag == 4) {
            // Only the map changes here; the like icon is repainted by onResume when
            // resumefor_firstnews is 1.
            first_news.put("is_favourite", is_favourite);

        }
    }

    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp as a full month name, a two-digit day, a comma
     * with no following space, and a four-digit year; the time of day is dropped. Both formats use
     * the default time zone and locale, so the calendar date carries over unchanged.
     */
    public static String convertUTCTime(String timestamp) {
        // Returned as is when the input cannot be parsed.
        String formattedDate = "Not applicable";
        // New formatters are built on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // parse reads from the start of the text and may ignore trailing characters. Text that
            // does not start with the pattern throws ParseException, which is caught and leaves
            // the fallback.
            Date date = inputFormat.parse(timestamp);
            // The month name follows the default locale, for example "March" in an English locale.
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd,yyyy");
            formattedDate = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
}
