/*
 * Shows category tiles sized from Category.width and Category.height, each with a title and an
 * icon loaded from a URL. A tap records the tile in selectedPosition and rebinds so only that tile
 * shows the selection marker. It then opens Category_Details with the row's cat_id and cat_title
 * as the cat_id and cat_name extras.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.tbc.Category.Category;
import com.app.tbc.Category.Category_Details;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_cat_listing extends RecyclerView.Adapter {
    Activity activity;
    ArrayList<HashMap<String, String>> cat_list;
    private Integer[] cat_img = {R.drawable.entertainment, R.drawable.sport, R.drawable.business, R.drawable.politics, R.drawable.technology,
            R.drawable.startups, R.drawable.internationals, R.drawable.automobile, R.drawable.science, R.drawable.travel, R.drawable.miscellaneous, R.drawable.fashion};
    private String[] cat_text = {"Entertainment", "Sport", "Business", "Politics", "Technology", "startups", "Internationals", "Automobile", "Science", "Travel", "Miscellanceous", "Fashion"};
    /**
     * -1 means no tile is marked. Because bind compares each position with this single value, at
     * most one tile shows ll_selction.
     */
    private int selectedPosition = -1;

    public Adapter_cat_listing(Activity activity, ArrayList<HashMap<String, String>> cat_list) {
        this.activity = activity;
        this.cat_list = cat_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adptr_category_list, parent, false);

        MyViewHolder holder = new MyViewHolder(itemView);

        // Sizing happens once per created holder, not on every bind. Width is a third of
        // Category.width and height is Category.height divided by 2.8, both cut to whole pixels;
        // for example, 1080 by 1920 gives 360 by 685, since 1920 / 2.8 is about 685.7.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) Category.width / 3, (int) ((int) Category.height / 2.8));
        holder.ll_catt.setLayoutParams(layoutParams);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainholder, final int position) {
        final MyViewHolder holder = (MyViewHolder) mainholder;


        holder.tv_cat_text.setText(cat_list.get(position).get("cat_title"));
        // Picasso loads the icon asynchronously and cancels an earlier load into the same recycled
        // ImageView.
        Picasso.with(activity).load(cat_list.get(position).get("cat_icon_url")).into(holder.iv_cat_icon);


        holder.rl_main_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every tile, hiding the old tile's marker and
                // showing it on the tapped one.
                selectedPosition = position;
                notifyDataSetChanged();

                Intent intent = new Intent(activity, Category_Details.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cat_id",cat_list.get(position).get("cat_id"));
                intent.putExtra("cat_name",cat_list.get(position).get("cat_title"));
                activity.startActivity(intent);

            }
        });
        // Both branches run so a recycled tile never keeps a marker from the row it showed before.
        if (selectedPosition == position) {
            holder.ll_selction.setVisibility(View.VISIBLE);
        } else {
            holder.ll_selction.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return cat_list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ll_selction;
        private final ImageView iv_cat_icon;
        private final TextView tv_cat_text;
        private final RelativeLayout rl_main_item;
        private final LinearLayout ll_catt;


        public MyViewHolder(View view) {
            super(view);

            ll_selction = (LinearLayout) view.findViewById(R.id.ll_selction);
            iv_cat_icon = (ImageView) view.findViewById(R.id.iv_cat_icon);
            tv_cat_text = (TextView) view.findViewById(R.id.tv_cat_text);
            rl_main_item = (RelativeLayout) view.findViewById(R.id.rl_main_item);
            ll_catt = (LinearLayout) view.findViewById(R.id.ll_catt);
        }


    }
}
