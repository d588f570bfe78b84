/*
 * Feeds a RecyclerView from a list of string maps, one map per row. onCreateViewHolder inflates
 * the row layout, and MyViewHolder looks up its image and two text views once. onBindViewHolder
 * then fills them from the map at the given position, reading vs_title, vs_add_time and a cover
 * URL that Picasso loads into the image. The list is held by reference, so the caller must notify
 * the adapter after changing it.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_past_programa_list extends RecyclerView.Adapter{

    Activity activity;
    ArrayList<HashMap<String,String>> pastarray_List;

    /**
     * Stores the list as given rather than copying it; getItemCount reads its size on each call,
     * so an empty list shows no rows.
     */
    public Adapter_past_programa_list(Activity activity, ArrayList<HashMap<String, String>> pastarray_List) {
        this.activity = activity;
        this.pastarray_List = pastarray_List;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_past_pro_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        MyViewHolder mainHolder = (MyViewHolder) holder;
        // setting title
        mainHolder.tv_new_title.setText(pastarray_List.get(position).get("vs_title"));
        mainHolder.tv_news_date.setText(pastarray_List.get(position).get("vs_add_time"));
        // Picasso loads asynchronously and binds the request to the target view, so a recycled
        // holder ends up showing the newer row's image.
        Picasso.with(activity)
                .load(pastarray_List.get(position).get("vs_cover_url"))
                .into(mainHolder.iv_news_img);
    }

    @Override
    public int getItemCount() {
        return pastarray_List.size();
    }



    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView iv_news_img;
        private final TextView tv_new_title;
        private final TextView tv_news_date;

        /**
         * Each view is looked up once per inflated row, so binding needs no findViewById calls.
         */
        public MyViewHolder(View view) {
            super(view);
            iv_news_img = (ImageView) view.findViewById(R.id.iv_news_img);
            tv_new_title = (TextView) view.findViewById(R.id.tv_new_title);
            tv_news_date = (TextView) view.findViewById(R.id.tv_news_date);

        }

    }
}
