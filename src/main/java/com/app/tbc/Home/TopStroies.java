/*
 * Loads a paged list of top stories from a POST endpoint and shows them in two parts: the first
 * story of page 0 fills a header card, and every later story fills a vertical RecyclerView. init
 * binds the views and listeners and requests page 0. Swipe-to-refresh resets paging to page 0, and
 * scrolling to the bottom of the NestedScrollView requests the next page. topstories_api fills the
 * static list and first_news that the adapter, the header clicks, fav_api and the static
 * details_change all share. fav_api changes the favourite state of the header story only.
 */
package com.app.tbc.Home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.app.tbc.Adapters.Adapter_tag;
import com.app.tbc.Adapters.Adapter_top_stories_list;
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

public class TopStroies extends Fragment {
    private RecyclerView rv_topstories_list,rv_tag;
    /**
     * One static list object is shared by every instance of this fragment. Page 0 clears it and
     * later pages append to it. The adapter built on page 0 holds this same object, so appended
     * rows appear after notifyDataSetChanged without building a new adapter.
     */
    private static final ArrayList<HashMap<String, String>> topstories_list=new ArrayList<>() ;
    /**
     * Static so that details_change can notify it without an instance. It is assigned only when a
     * page 0 request succeeds.
     */
    private static Adapter_top_stories_list adapter_top_stories_list;
    /**
     * Holds the header story. A page 0 success replaces the whole map. fav_api and details_change
     * then change its "is_favourite" entry in place.
     */
    private static HashMap<String, String> first_news=new HashMap<>();
    private RelativeLayout news_main,rl_like,rl_main;
    private LinearLayout news_main1,ll_progress,ll_top_visible_view;
    /**
     * Static because the static details_change repaints this icon directly.
     */
    private static ImageView btn_fav;
    private ImageView iv_news_img;
    private TextView tv_news_date,tv_new_title,tv_paid,vid_time;
    private RelativeLayout rl_video_view;
    private NestedScrollView ns_main;
    private LinearLayout ll_bottom_refresh;
    private SwipeRefreshLayout swipe_refresh_layout;
    private View view;
    /**
     * data_not_found stays 0 while more pages may exist. A status "3" reply for a later page sets
     * it to 1, which stops scroll paging until a refresh or a new view resets it. page_id is the
     * page most recently requested.
     */
    private int data_not_found=0,page_id=0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. The
     * delayed refresh and paging tasks therefore run on that thread.
     */
    private Handler handler=new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.activity_top_stroies, container,false);
        // init looks up every widget inside view, so view must be assigned first.
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so each return to this screen is tracked
        // again.
        BaseApplication.getInstance().trackScreenView("Home-> TopStories Screen");
    }

    private void init() {
        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner uses the app's primary colour.
        swipe_refresh_layout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));
        rv_topstories_list=view.findViewById(R.id.rv_topstories_list);
        ns_main=view.findViewById(R.id.ns_main);
        rl_main=view.findViewById(R.id.rl_main);
        ll_bottom_refresh=view.findViewById(R.id.ll_bottom_refresh);

        ll_progress=view.findViewById(R.id.ll_progress);
        rl_like=view.findViewById(R.id.rl_like);
        btn_fav=view.findViewById(R.id.btn_fav);
        iv_news_img =view.findViewById(R.id.iv_news_img);
        rl_video_view =view.findViewById(R.id.rl_video_view);
        vid_time=view.findViewById(R.id.vid_time);
        tv_new_title=view.findViewById(R.id.tv_new_title);
        tv_news_date=view.findViewById(R.id.tv_news_date);
        tv_paid=view.findViewById(R.id.tv_paid);
        rv_tag=view.findViewById(R.id.rv_tag);
        news_main=view.findViewById(R.id.news_main);
        news_main1= view.findViewById(R.id.news_main1);
        ll_top_visible_view= view.findViewById(R.id.ll_top_visible_view);


        // Favouriting requires the stored "is_login" flag to equal "1" and a live connection. It
        // always targets the header story's news_id. Guests get the sign-up/login dialog instead.
        rl_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getData(getActivity()).getString("is_login","").equalsIgnoreCase("1")) {
                    if (InternetConnection.checkConnection(getActivity())) {
                        fav_api(first_news.get("news_id"));
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.dialog_signup_login();
                }
            }
        });

        // Stories with "news_is_paid" of "0" open for anyone, and any other value requires a
        // login. Inside each case, "news_type" "2" with a non-"0" series flag opens Video_series
        // by parent id. Type "2" without the series flag opens Video_details, and every other type
        // opens News_Details. Both detail screens receive position 0 and flag 7, the same flag
        // value that details_change uses to update this header.
        news_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (first_news.get("news_is_paid").equalsIgnoreCase("0")){
                    if (first_news.get("news_type").equalsIgnoreCase("2")) {
                        if (!first_news.get("news_is_video_series").equalsIgnoreCase("0")) {
                            Intent intent=new Intent(getActivity(),Video_series.class);
                            intent.putExtra("video_parent_id",first_news.get("news_video_parent_id"));
                            startActivity(intent);
                        }else {
                            Intent intent=new Intent(getActivity(),Video_details.class);
                            intent.putExtra("news_id",first_news.get("news_id"));
                            intent.putExtra("position",0);
                            intent.putExtra("flag",7);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent=new Intent(getActivity(),News_Details.class);
                        intent.putExtra("news_id",first_news.get("news_id"));
                        intent.putExtra("position",0);
                        intent.putExtra("flag",7);
                        startActivity(intent);
                    }
                }else {
                    // Same routing as the free branch above, but reached only when the user is
                    // logged in. Otherwise the login dialog is shown and nothing opens.
                    if (PreferenceUtil.getData(getActivity()).getString("is_login","").equalsIgnoreCase("1")) {
                        if (first_news.get("news_type").equalsIgnoreCase("2")) {
                            if (!first_news.get("news_is_video_series").equalsIgnoreCase("0")) {
                                Intent intent=new Intent(getActivity(),Video_series.class);
                                intent.putExtra("video_parent_id",first_news.get("news_video_parent_id"));
                                startActivity(intent);
                            }else {
                                Intent intent=new Intent(getActivity(),Video_details.class);
                                intent.putExtra("news_id",first_news.get("news_id"));
                                intent.putExtra("position",0);
                                intent.putExtra("flag",7);
                                startActivity(intent);
                            }
                        }else {
                            Intent intent=new Intent(getActivity(),News_Details.class);
                            intent.putExtra("news_id",first_news.get("news_id"));
                            intent.putExtra("position",0);
                            intent.putExtra("flag",7);
                            startActivity(intent);
                        }

                    }else {
                        MainActivity.dialog_signup_login();
                    }
                }
            }
        });

        news_main1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps here are forwarded so that all three header areas share one routing path.
                news_main.performClick();
            }
        });

        ll_top_visible_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the same header routing as news_main1.
                news_main.performClick();
            }
        });


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_topstories_list.setLayoutManager(mLayoutManager);
        // With nested scrolling off, the list scrolls as part of ns_main. That is why the
        // end-of-list check below listens on ns_main rather than on the RecyclerView.
        rv_topstories_list.setNestedScrollingEnabled(false);

        // Both branches hide the content and show the progress view. Without a connection it stays
        // that way, because only a page 0 success hides ll_progress again.
        if (InternetConnection.checkConnection(getActivity())) {
            ll_progress.setVisibility(View.VISIBLE);
            rl_main.setVisibility(View.GONE);
            // A new view starts again from page 0, which sets the header and the adapter.
            data_not_found = 0;
            page_id = 0;
            topstories_api(page_id);
        }else {
            ll_progress.setVisibility(View.VISIBLE);
            rl_main.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }


        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The paging state is reset before the connection check, so a later scroll starts
                // again from page 1 even if this refresh never sends.
                data_not_found = 0;
                page_id = 0;
                if (InternetConnection.checkConnection(getActivity())) {
                    // The refresh request is sent after 1.5 s. The spinner is cleared by a page 0
                    // success or a failed request, or at once here when there is no connection.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment can be detached during the 1.5 s delay. This guard
                            // stops the request from being built through getActivity() and
                            // getResources() after that.
                            if (!isAdded()) return;
                            topstories_api(page_id);
                        }
                    }, 1500);
                } else {
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ns_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The check measures the scroll view's last child, which is the scrolling content.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    // The bottom is reached when scrollY is at least the content height minus the
                    // viewport height. For example, with content 3000 px and a viewport of 1000
                    // px, that is scrollY >= 2000. scrollY > oldScrollY limits this to downward
                    // scrolls.
                    if ((scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) && scrollY > oldScrollY) {
                        if (data_not_found == 0) {
                            // A visible ll_bottom_refresh marks a page request as in flight, so
                            // further scroll events cannot queue another one. It is hidden again
                            // by a later page's status "1" or status "3" response, or a failure.
                            if (ll_bottom_refresh.getVisibility() != View.VISIBLE) {
                                if (PreferenceUtil.isLastItemDisplaying(rv_topstories_list)) {
                                    if (InternetConnection.checkConnection(getActivity())) {
                                        // The marker is shown before the delay, not inside it, so
                                        // scroll events during the 1 s wait already see a request
                                        // in flight.
                                        ll_bottom_refresh.setVisibility(View.VISIBLE);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isAdded()) return;
                                                // page_id is advanced inside the delayed task, so it
                                                // only moves forward when a request is actually
                                                // sent; a failed request steps it back.
                                                page_id = page_id + 1;
                                                topstories_api(page_id);
                                            }
                                        }, 1000);
                                    } else {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds the POST body. A logged-in user sends the stored security key, user id, selected
     * categories and language flag. A guest sends blanks, "0" for is_login and lang "1". pageid is
     * final so that the callbacks can tell a page 0 reply from a later page.
     */
    private void topstories_api(final int pageid) {
        JSONObject jsonObject = null;
        try {
            jsonObject=new JSONObject();
            jsonObject.put("first_key",PreferenceUtil.Apikey);
            if (PreferenceUtil.getData(getActivity()).getString("is_login","").equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key",""));
                jsonObject.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id",""));
                jsonObject.put("is_login", "1");
                jsonObject.put("categories", PreferenceUtil.getData(getActivity()).getString("selectcat",""));
                jsonObject.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag",""));
            }else {
                jsonObject.put("api_key","");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("categories", "");
                jsonObject.put("lang", "1");
            }
            // The page number is sent as a string, for example "2", not as a JSON number.
            jsonObject.put("page_id", String.valueOf(pageid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is the Base_Url string resource followed by "getTopStories".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url)+"getTopStories", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Once the fragment has no activity, the reply is dropped so that no views
                        // or Toasts are touched.
                        if (getActivity() == null) return;

                        try {

                            // Status "1" carries data.topStories. Status "3" means no results,
                            // "400" sends the user back to login, and any other status shows the
                            // server message.
                            if (response.getString("status").equalsIgnoreCase("1")){
                                JSONArray topStories=response.getJSONObject("data").getJSONArray("topStories");

                                if (pageid==0){
                                    // Page 0 clears the list before appending, so a refresh
                                    // replaces the rows instead of adding duplicates.
                                    topstories_list.clear();
                                }

                                int select_last=topstories_list.size();
                                // This scrolls to the old size, which will be the position of the
                                // first new row. For example, with 9 rows already loaded, the list
                                // scrolls to position 9. On page 0 it scrolls to 0.
                                rv_topstories_list.scrollToPosition(select_last);
                                for (int i=0; i<topStories.length();i++){
                                    // This local object shadows the request body of the same name
                                    // inside the loop.
                                    JSONObject jsonObject=topStories.getJSONObject(i);
                                    HashMap<String, String> hashMap=new HashMap<>();
                                    hashMap.put("news_id",jsonObject.getString("news_id"));
                                    hashMap.put("cat_id",jsonObject.getString("cat_id"));
                                    hashMap.put("news_title",jsonObject.getString("news_title"));
                                    hashMap.put("news_description",jsonObject.getString("news_description"));
                                    hashMap.put("news_type",jsonObject.getString("news_type"));
                                    hashMap.put("news_tags",jsonObject.getString("news_tags"));
                                    hashMap.put("news_is_breaking",jsonObject.getString("news_is_breaking"));
                                    hashMap.put("news_image_url",jsonObject.getString("news_image_url"));
                                    hashMap.put("news_video_url",jsonObject.getString("news_video_url"));
                                    hashMap.put("news_is_video_series",jsonObject.getString("news_is_video_series"));
                                    hashMap.put("news_video_parent_id",jsonObject.getString("news_video_parent_id"));
                                    hashMap.put("news_video_length",jsonObject.getString("news_video_length"));
                                    hashMap.put("news_is_paid",jsonObject.getString("news_is_paid"));
                                    hashMap.put("news_status",jsonObject.getString("news_status"));
                                    hashMap.put("news_add_by",jsonObject.getString("news_add_by"));
                                    // Only the add time is reformatted through convertUTCTime, and
                                    // the other fields stay as raw strings. A missing key makes
                                    // getString throw JSONException. The catch below only logs it,
                                    // and the rest of this reply's UI updates are skipped.
                                    hashMap.put("news_add_time",convertUTCTime(jsonObject.getString("news_add_time")));
                                    hashMap.put("news_last_update_time",jsonObject.getString("news_last_update_time"));
                                    hashMap.put("news_views_count",jsonObject.getString("news_views_count"));
                                    hashMap.put("news_top_stories",jsonObject.getString("news_top_stories"));
                                    hashMap.put("cat_title",jsonObject.getString("cat_title"));
                                    hashMap.put("is_favourite",jsonObject.getString("is_favourite"));
                                    hashMap.put("time_ago",jsonObject.getString("time_ago"));
                                    // On page 0, item 0 becomes the header and the rest become
                                    // rows. A page 0 of 10 stories gives one header and 9 rows,
                                    // while any later page of 10 adds all 10 as rows.
                                    if (pageid==0){
                                        if (i==0){
                                            first_news=hashMap;
                                        }else {
                                            topstories_list.add(hashMap);
                                        }
                                    }else {
                                        topstories_list.add(hashMap);
                                    }

                                }


                                // Page 0 fills the header and builds a fresh adapter over the
                                // shared list. Later pages only hide the bottom loader and notify
                                // the existing adapter.
                                if (pageid==0){

                                    tv_new_title.setText(first_news.get("news_title"));
                                    // The line shows the formatted add time, then the time_ago
                                    // text in parentheses, then "By" and the author value.
                                    tv_news_date.setText(first_news.get("news_add_time")+ " ("+first_news.get("time_ago")+") By "+first_news.get("news_add_by"));
                                    Picasso.with(getActivity()).load(first_news.get("news_image_url")).into(iv_news_img);

                                    // Type "2" stories show the video overlay with the stored
                                    // video length text.
                                    if (first_news.get("news_type").equalsIgnoreCase("2")) {
                                        rl_video_view.setVisibility(View.VISIBLE);
                                        vid_time.setText(first_news.get("news_video_length"));
                                    }else {
                                        rl_video_view.setVisibility(View.GONE);
                                    }

                                    if (first_news.get("news_is_paid").equalsIgnoreCase("1")) {
                                        tv_paid.setVisibility(View.GONE);
                                    }else {
                                        tv_paid.setVisibility(View.GONE);
                                    }

                                    // The header's like icon mirrors the "is_favourite" value: "1"
                                    // shows the selected drawable, and anything else shows the
                                    // plain one.
                                    if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                                        btn_fav.setImageResource(R.drawable.like_selected);
                                    }else {
                                        btn_fav.setImageResource(R.drawable.like);
                                    }

                                    // All whitespace is removed before splitting on commas, so "a,
                                    // b ,c" becomes [a, b, c]. An empty tag string yields a
                                    // one-element list holding an empty string.
                                    List<String> taglist = Arrays.asList(first_news.get("news_tags").replaceAll("\\s","").split(","));
                                    rv_tag.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                                    Adapter_tag adapter_tag = new Adapter_tag(getActivity(), taglist);
                                    rv_tag.setAdapter(adapter_tag);

                                    // A new adapter is created on every page 0, but it always
                                    // wraps the same static list.
                                    adapter_top_stories_list=new Adapter_top_stories_list(getActivity(), topstories_list);
                                    rv_topstories_list.setAdapter(adapter_top_stories_list);

                                    ll_progress.setVisibility(View.GONE);
                                    rl_main.setVisibility(View.VISIBLE);

                                    // This ends the swipe spinner that onRefresh left running.
                                    if (swipe_refresh_layout.isRefreshing()){
                                        swipe_refresh_layout.setRefreshing(false);
                                    }
                                }else {
                                    // Hides the in-flight marker set by the scroll listener, so
                                    // the next bottom scroll can request another page.
                                    ll_bottom_refresh.setVisibility(View.GONE);
                                    adapter_top_stories_list.notifyDataSetChanged();
                                }

                            }else if (response.getString("status").equalsIgnoreCase("3")){
                                // On a later page, status "3" ends paging. On page 0 it only shows
                                // the message, so the progress view stays and the content stays
                                // hidden.
                                if (pageid!=0) {
                                    data_not_found=1;
                                    ll_bottom_refresh.setVisibility(View.GONE);
                                }else {
                                    Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }else if (response.getString("status").equalsIgnoreCase("400")){
                                // A "400" status hands off to PreferenceUtil.returnLogin with the
                                // current activity.
                                PreferenceUtil.returnLogin(getActivity());
                            }else {
                                Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // This steps page_id back so that the next bottom scroll asks for the same page
                // again. A failed page 3 leaves page_id at 2, and the next scroll sends 3. A
                // failed page 0 leaves -1, and the next scroll sends 0.
                page_id = pageid - 1;
                ll_bottom_refresh.setVisibility(View.GONE);
                // Clears the swipe spinner in case this request came from a refresh.
                swipe_refresh_layout.setRefreshing(false);
                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are added; the body carries the key and user fields.
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // Each attempt has a 20 s timeout. retry rethrows the error at once, so a timeout or
        // failure goes straight to the error listener with no second attempt.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        BaseApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends the stored security key, user id, the given news id and the language flag to
     * "favouriteNews". The server's reply, not a local toggle, decides the new favourite state.
     */
    private void fav_api(String news_id) {
        JSONObject jsonObject = null;
        try {
            jsonObject=new JSONObject();
            jsonObject.put("api_key",PreferenceUtil.getData(getActivity()).getString("security_key",""));
            jsonObject.put("user_id",PreferenceUtil.getData(getActivity()).getString("user_id",""));
            jsonObject.put("news_id",news_id);
            jsonObject.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url)+"favouriteNews", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")){

                                JSONObject jsonObject=response.getJSONObject("data");
                                // The server's "is_favourite" value is written into first_news.
                                // The header state therefore stays in step with what
                                // details_change and later clicks read.
                                first_news.put("is_favourite",jsonObject.getString("is_favourite"));

                                if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                                    btn_fav.setImageResource(R.drawable.like_selected);
                                }else {
                                    btn_fav.setImageResource(R.drawable.like);
                                }

                            }else if (response.getString("status").equalsIgnoreCase("400")){
                                // A "400" status is handled the same way as in topstories_api.
                                PreferenceUtil.returnLogin(getActivity());
                            }else {
                                Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            // Failures are ignored: no message is shown and the icon keeps its current state.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // Same single-attempt, 20 s policy as topstories_api.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        BaseApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Lets other screens push a favourite change back into this fragment through its static
     * fields. Flag 7 updates the header story and its icon, flag 8 updates the row at postion and
     * refreshes the list, and any other flag does nothing. Flag 7 needs init to have run so that
     * btn_fav is set, and flag 8 needs a page 0 success so that the adapter exists.
     */
    public static void details_change(int postion,String fav,int flag){
        if (flag==7){
            first_news.put("is_favourite",fav);
            if (first_news.get("is_favourite").equalsIgnoreCase("1")) {
                btn_fav.setImageResource(R.drawable.like_selected);
            }else {
                btn_fav.setImageResource(R.drawable.like);
            }
        }else if (flag==8){
            // postion indexes topstories_list, where the header story is not included.
            topstories_list.get(postion).put("is_favourite",fav);
            adapter_top_stories_list.notifyDataSetChanged();
        }
    }

    /**
     * Parses the server time with the pattern "yyyy-MM-dd HH:mm:ss" and formats it as the full
     * month name, two-digit day, a comma and the year with no space between them. Neither
     * formatter sets a time zone, so both use the device default. Text that does not parse returns
     * "Not applicable".
     */
    public static String convertUTCTime(String time){
        String formattedDate="";
        // A new formatter is built on each call, so calls share no formatter state.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date=simpleDateFormat.parse(time);
            SimpleDateFormat ddmmyy = new SimpleDateFormat("MMMM dd,yyyy");
            formattedDate = ddmmyy.format(date);
        } catch (ParseException e) {
            formattedDate="Not applicable";
            e.printStackTrace();
        }
        return formattedDate;
    }

}
