/*
 * Shows a list of news entries, each a map of strings, as cards in a RecyclerView, with title, a
 * date line, a category hashtag, an image, a video length for video items and a horizontal row of
 * tags. Tapping a card opens the video or article detail screen, chosen by news_type. Free entries
 * ("0") open straight away; any other entry opens only when the stored login flag is "1", and
 * otherwise the sign-up/login dialog is shown. The list is kept by reference, so counts and
 * binding follow whatever the caller puts in it.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.News_Details;
import com.app.tbc.Home.Video_details;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Adapter_download_listing extends RecyclerView.Adapter {

    Activity activity;
    /**
     * Each map must hold news_type, news_is_paid and news_tags, because their values are called
     * with equalsIgnoreCase and a missing key throws NullPointerException during bind or on tap;
     * the other keys only fill text and the image.
     */
    ArrayList<HashMap<String, String>> download_list;

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflating the layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_download_list_item, parent, false);
        //Creating the ViewHolder
        MyViewHolder viewHolder = new MyViewHolder(v);
        return viewHolder;
    }

    public Adapter_download_listing(Activity activity, ArrayList<HashMap<String, String>> download_list) {
        this.activity = activity;
        this.download_list = download_list;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
        MyViewHolder holder = (MyViewHolder) holder1;

        holder.tv_new_title.setText(download_list.get(position).get("news_title"));
        // Builds the line from three values, e.g. news_add_time "A", time_ago "B" and news_add_by
        // "C" give "A (B) By C".
        holder.tv_news_date.setText(download_list.get(position).get("news_add_time") + " (" + download_list.get(position).get("time_ago") + ") By " + download_list.get(position).get("news_add_by"));
        holder.tv_hashtag.setText("#" + download_list.get(position).get("cat_title"));
        Picasso.with(activity).load(download_list.get(position).get("news_image_url")).into(holder.iv_news_img);

        // news_type "2" marks a video and shows the overlay with its length; any other value hides
        // it, and both branches are needed because recycled holders keep the last item's
        // visibility.
        if (download_list.get(position).get("news_type").equalsIgnoreCase("2")) {
            holder.rl_video_view.setVisibility(View.VISIBLE);
            holder.vid_time.setText(download_list.get(position).get("news_video_length"));
        } else {
            holder.rl_video_view.setVisibility(View.GONE);
        }


        if (download_list.get(position).get("news_is_paid").equalsIgnoreCase("1")) {
            holder.tv_paid.setVisibility(View.GONE);
        } else {
            holder.tv_paid.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, and it captures the bound position, so at tap
        // time it reads whatever entry sits at that index in the list.
        holder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only "0" skips the login check; "1" or any other value goes through it.
                if (download_list.get(position).get("news_is_paid").equalsIgnoreCase("0")) {

                    if (download_list.get(position).get("news_type").equalsIgnoreCase("2")) {

                        // Both open paths set download_icon to 1 and pass the news id, this
                        // position and flag 0: no list screen takes the favourite change back
                        // (flag 1 would be the home feed's list).
                        PreferenceUtil.download_icon = 1;
                        Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", download_list.get(position).get("news_id"));
                        intent.putExtra("position", position);
                        intent.putExtra("flag", 0);
                        activity.startActivity(intent);
                    } else {

                        PreferenceUtil.download_icon = 1;
                        Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", download_list.get(position).get("news_id"));
                        intent.putExtra("position", position);
                        intent.putExtra("flag", 0);
                        activity.startActivity(intent);

                    }

                } else {

                    // is_login is read with default "", so a missing value counts as logged out.
                    if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {

                        // 1=user is logged in

                        if (download_list.get(position).get("news_type").equalsIgnoreCase("2")) {

                            PreferenceUtil.download_icon = 1;
                            Intent intent = new Intent(activity, Video_details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", download_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            intent.putExtra("flag", 0);
                            activity.startActivity(intent);
                        } else {

                            PreferenceUtil.download_icon = 1;
                            Intent intent = new Intent(activity, News_Details.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("news_id", download_list.get(position).get("news_id"));
                            intent.putExtra("position", position);
                            intent.putExtra("flag", 0);
                            activity.startActivity(intent);

                        }


                    } else {

                        // Nothing opens on this path; only the dialog is shown.
                        MainActivity.dialog_signup_login();
                    }


                }


            }
        });


        if (!download_list.get(position).get("news_tags").equalsIgnoreCase("")) {
            // Whitespace is stripped before splitting, e.g. "a, b ,c" becomes "a,b,c" and then [a,
            // b, c]; trailing commas give no extra items.
            List<String> taglist = Arrays.asList(download_list.get(position).get("news_tags").replaceAll("\\s", "").split(","));
            holder.rv_tag.setVisibility(View.VISIBLE);
            // A new layout manager and tag adapter are created on every bind, so a recycled row
            // never shows the previous item's tags.
            holder.rv_tag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            Adapter_tag adapter_tag = new Adapter_tag(activity, taglist);
            holder.rv_tag.setAdapter(adapter_tag);
        } else {

            // INVISIBLE keeps the space the tag row takes in the layout, unlike GONE.
            holder.rv_tag.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return download_list.size();
    }

    /**
     * Looks up each child view once per inflated item so binding does not search the view tree
     * again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_paid;
        private final RelativeLayout rl_video_view;
        private final LinearLayout ll_main;
        private final ImageView iv_news_img;
        private final TextView tv_new_title;
        private final TextView tv_news_date;
        private final TextView vid_time;
        private final TextView tv_hashtag;
        private final RecyclerView rv_tag;

        public MyViewHolder(View view) {

            super(view);
            tv_paid=(TextView)view.findViewById(R.id.tv_paid);
            rl_video_view=(RelativeLayout)view.findViewById(R.id.rl_video_view);
            ll_main=(LinearLayout)view.findViewById(R.id.ll_main);
            iv_news_img=(ImageView)view.findViewById(R.id.iv_news_img);
            tv_new_title=(TextView)view.findViewById(R.id.tv_new_title);
            tv_news_date=(TextView)view.findViewById(R.id.tv_news_date);
            vid_time=(TextView)view.findViewById(R.id.vid_time);
            tv_hashtag=(TextView)view.findViewById(R.id.tv_hashtag);
            rv_tag=(RecyclerView)view.findViewById(R.id.rv_tag);
        }


    }


}
