/*
 * Inflates the home screen, binds a top bar with a dropdown section menu, and swaps one section
 * fragment into the home frame according to the row the user picks. onCreateView inflates the
 * layout and calls mange_top_bar, which looks up the views, registers this fragment as their
 * shared click listener and simulates a tap on the all-news row so a section is loaded at once.
 * onClick dispatches on which view was tapped. The selection bar toggles the menu, the overlay and
 * the arrow, while each section row restyles the menu, closes it and replaces the child fragment.
 * current_postion records the loaded section so that repeated taps do nothing, and the favourites
 * row and notification button first check a stored login flag. Several views are public static
 * fields that are set when the view is created and nulled in onDestroyView.
 */
package com.app.tbc.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.tbc.Account.Notification;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.google.android.gms.analytics.Tracker;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; mange_top_bar finds every child view through it, so it must be
     * assigned before that call.
     */
    private View view;
    private ImageView btn_notification, btn_search, iv_trending, iv_myfav, iv_top_stories, iv_all_news;
    /**
     * Static: reassigned each time this fragment's view is created, so it points at the latest
     * view, and cleared when that view is destroyed.
     */
    public static ImageView iv_arraw;
    private LinearLayout ll_top_selection, ll_top_stories, ll_trending, ll_myfav;
    private TextView tv_top_selection, tv_tranding, tv_myfav, tv_topstories, tv_all_news;
    /**
     * Static like iv_arraw and cleared with it: cv_menuview is the dropdown menu container and
     * ll_transprent_view is the overlay shown and hidden together with it.
     */
    public static LinearLayout cv_menuview, ll_transprent_view, ll_all_news;
    /**
     * Loaded section: 0 for none yet, 1 for all news, 2 for trending, 3 for top stories and 4 for
     * favourites; starting at 0 lets the first simulated all-news click pass its != 1 check.
     */
    private int current_postion = 0;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view = inflater.inflate(R.layout.activity_home, container, false);
        init();
        mange_top_bar();
        return view;
    }

    private void init() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static references so they stop pointing at the destroyed views; code that
        // reads these fields after this must expect null.
        iv_arraw = null;
        cv_menuview = ll_transprent_view = ll_all_news = null;
    }

    /**
     * Must run after view is inflated, because every lookup below goes through it.
     */
    private void mange_top_bar() {
        btn_notification = (ImageView) view.findViewById(R.id.btn_notification);
        iv_arraw = (ImageView) view.findViewById(R.id.iv_arraw);
        btn_search = (ImageView) view.findViewById(R.id.btn_search);
        ll_transprent_view = (LinearLayout) view.findViewById(R.id.ll_transprent_view);
        // Swallows touches so views behind the overlay are not clickable while the menu is open
        ll_transprent_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        ll_top_selection = (LinearLayout) view.findViewById(R.id.ll_top_selection);
        tv_top_selection = (TextView) view.findViewById(R.id.tv_top_selection);
        cv_menuview = (LinearLayout) view.findViewById(R.id.linear_main);
        ll_all_news = (LinearLayout) view.findViewById(R.id.ll_all_news);
        ll_trending = (LinearLayout) view.findViewById(R.id.ll_trending);
        ll_top_stories = (LinearLayout) view.findViewById(R.id.ll_top_stories);
        ll_myfav = (LinearLayout) view.findViewById(R.id.ll_myfav);
        iv_all_news = (ImageView) view.findViewById(R.id.iv_all_news);
        iv_trending = (ImageView) view.findViewById(R.id.iv_trending);
        iv_top_stories = (ImageView) view.findViewById(R.id.iv_top_stories);
        iv_myfav = (ImageView) view.findViewById(R.id.iv_myfav);
        tv_all_news = (TextView) view.findViewById(R.id.tv_all_news);
        tv_tranding = (TextView) view.findViewById(R.id.tv_tranding);
        tv_topstories = (TextView) view.findViewById(R.id.tv_topstories);
        tv_myfav = (TextView) view.findViewById(R.id.tv_myfav);
        // All seven views share this fragment as listener, and onClick tells them apart by
        // comparing references with these fields, so the fields must be assigned before any click
        // can arrive.
        ll_top_selection.setOnClickListener(this);
        ll_all_news.setOnClickListener(this);
        ll_trending.setOnClickListener(this);
        ll_top_stories.setOnClickListener(this);
        ll_myfav.setOnClickListener(this);
        btn_notification.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        // performClick runs onClick directly: with current_postion at 0 it loads AllNews into
        // fram_main_home and sets the position to 1.
        ll_all_news.performClick();
    }

    @Override
    public void onClick(View view) {
        // If the menu is showing, it hides the menu and overlay and shows the down arrow;
        // otherwise it shows both and the up arrow, so the arrow always mirrors the menu state.
        if (view == ll_top_selection) {
            if (cv_menuview.getVisibility() == View.VISIBLE) {
                cv_menuview.setVisibility(View.GONE);
                iv_arraw.setImageResource(R.drawable.down_arrow);
                ll_transprent_view.setVisibility(View.GONE);

            } else {
                cv_menuview.setVisibility(View.VISIBLE);
                iv_arraw.setImageResource(R.drawable.up_arrow);
                ll_transprent_view.setVisibility(View.VISIBLE);
            }

        } else if (view == ll_all_news) {
            // Tapping the section that is already loaded does nothing at all, so the child
            // fragment is not rebuilt and an open menu stays open.
            if (current_postion != 1) {
                tv_top_selection.setText(getResources().getString(R.string.allnews));
                // Only the chosen row gets its selected icon and the white label colour; the other
                // three rows get plain icons and the white_70 colour, and the other branches
                // repeat this with a different chosen row.
                iv_all_news.setImageResource(R.drawable.all_news_selected);
                iv_trending.setImageResource(R.drawable.trending);
                iv_top_stories.setImageResource(R.drawable.top_stories);
                iv_myfav.setImageResource(R.drawable.my_favourites);
                tv_all_news.setTextColor(getResources().getColor(R.color.white));
                tv_tranding.setTextColor(getResources().getColor(R.color.white_70));
                tv_topstories.setTextColor(getResources().getColor(R.color.white_70));
                tv_myfav.setTextColor(getResources().getColor(R.color.white_70));
                cv_menuview.setVisibility(View.GONE);
                iv_arraw.setImageResource(R.drawable.down_arrow);
                AllNews allNews = new AllNews();
                // The child fragment manager nests the section inside this fragment so it follows
                // this fragment's lifecycle; replace removes whichever section was in
                // fram_main_home, and commit only schedules the change.
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main_home, allNews);
                fragmentTransaction.commit();
                ll_transprent_view.setVisibility(View.GONE);
                // Set last, so the next tap on this row is skipped by the guard above.
                current_postion = 1;
            }
        } else if (view == ll_trending) {
            // Same steps as the all-news branch, using position 2 and a Tranding_News fragment.
            if (current_postion != 2) {
                tv_top_selection.setText(getResources().getString(R.string.trending));
                iv_trending.setImageResource(R.drawable.trending_selected);
                iv_top_stories.setImageResource(R.drawable.top_stories);
                iv_all_news.setImageResource(R.drawable.all_news);
                iv_myfav.setImageResource(R.drawable.my_favourites);
                tv_all_news.setTextColor(getResources().getColor(R.color.white_70));
                tv_tranding.setTextColor(getResources().getColor(R.color.white));
                tv_topstories.setTextColor(getResources().getColor(R.color.white_70));
                tv_myfav.setTextColor(getResources().getColor(R.color.white_70));
                cv_menuview.setVisibility(View.GONE);
                iv_arraw.setImageResource(R.drawable.down_arrow);
                Tranding_News tranding_news = new Tranding_News();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main_home, tranding_news);
                fragmentTransaction.commit();
                ll_transprent_view.setVisibility(View.GONE);
                current_postion = 2;
            }
        } else if (view == ll_top_stories) {
            // Same steps again, using position 3 and a TopStroies fragment.
            if (current_postion != 3) {
                tv_top_selection.setText(getResources().getString(R.string.topstories));
                iv_top_stories.setImageResource(R.drawable.topstories_selected);
                iv_trending.setImageResource(R.drawable.trending);
                iv_all_news.setImageResource(R.drawable.all_news);
                iv_myfav.setImageResource(R.drawable.my_favourites);
                tv_all_news.setTextColor(getResources().getColor(R.color.white_70));
                tv_tranding.setTextColor(getResources().getColor(R.color.white_70));
                tv_topstories.setTextColor(getResources().getColor(R.color.white));
                tv_myfav.setTextColor(getResources().getColor(R.color.white_70));
                cv_menuview.setVisibility(View.GONE);
                iv_arraw.setImageResource(R.drawable.down_arrow);
                TopStroies topStroies = new TopStroies();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fram_main_home, topStroies);
                fragmentTransaction.commit();
                ll_transprent_view.setVisibility(View.GONE);
                current_postion = 3;
            }
        } else if (view == ll_myfav) {
            if (current_postion != 4) {
                // The stored is_login value must equal "1", ignoring case; a missing key reads as
                // the empty string and counts as logged out.
                if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                    tv_top_selection.setText(getResources().getString(R.string.myfavourite));
                    iv_myfav.setImageResource(R.drawable.my_favourites_selected);
                    iv_top_stories.setImageResource(R.drawable.top_stories);
                    iv_all_news.setImageResource(R.drawable.all_news);
                    iv_trending.setImageResource(R.drawable.trending);
                    tv_all_news.setTextColor(getResources().getColor(R.color.white_70));
                    tv_tranding.setTextColor(getResources().getColor(R.color.white_70));
                    tv_topstories.setTextColor(getResources().getColor(R.color.white_70));
                    tv_myfav.setTextColor(getResources().getColor(R.color.white));
                    cv_menuview.setVisibility(View.GONE);
                    iv_arraw.setImageResource(R.drawable.down_arrow);
                    MyFavourite myFavourite = new MyFavourite();
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fram_main_home, myFavourite);
                    fragmentTransaction.commit();
                    ll_transprent_view.setVisibility(View.GONE);
                    current_postion = 4;
                } else {
                    cv_menuview.setVisibility(View.GONE);
                    iv_arraw.setImageResource(R.drawable.down_arrow);
                    ll_transprent_view.setVisibility(View.GONE);
                    MainActivity.dialog_signup_login1(getActivity());

                }
            }
        } else if (btn_notification == view) {
            // Same login test as for favourites; when logged in, it opens Notification and closes
            // the menu, and when logged out, only the dialog is shown and the menu stays as it
            // was.
            if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                startActivity(new Intent(getActivity(), Notification.class));
                cv_menuview.setVisibility(View.GONE);
                iv_arraw.setImageResource(R.drawable.down_arrow);
                ll_transprent_view.setVisibility(View.GONE);
            } else {
                MainActivity.dialog_signup_login();

            }


        } else if (btn_search == view) {
            // Search needs no login; it opens SearchActivity, closes the menu and leaves
            // current_postion unchanged.
            startActivity(new Intent(getActivity(), SearchActivity.class));
            cv_menuview.setVisibility(View.GONE);
            iv_arraw.setImageResource(R.drawable.down_arrow);
            ll_transprent_view.setVisibility(View.GONE);
        }
    }
}
