/*
 * Shows category tiles with a title and a URL icon for a multi-choice picker, where each row's
 * is_selected value, "1" or "0", decides its marker and background. Taps do not write to this
 * adapter's own list but to SelectCategory.cat_list at the same position, then ask
 * SelectCategory.adpater_notify to refresh. A tap therefore shows here only when the two lists
 * share their row maps.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.tbc.Login.SelectCategory;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_category_listing extends RecyclerView.Adapter {
    Activity activity;
    ArrayList<HashMap<String, String>> cat_list;
    private Integer[] cat_img = {R.drawable.entertainment, R.drawable.sport, R.drawable.business, R.drawable.politics, R.drawable.technology,
            R.drawable.startups, R.drawable.internationals, R.drawable.automobile, R.drawable.science, R.drawable.travel, R.drawable.miscellaneous, R.drawable.fashion};
    private String[] cat_text = {"Entertainment", "Sport", "Business", "Politics", "Technology", "startups", "Internationals", "Automobile", "Science", "Travel", "Miscellanceous", "Fashion"};
    private int selectedPosition = -1;

    /**
     * The list is stored, not copied. Bind and the first check in a tap read through it, while
     * writes go through SelectCategory.cat_list.
     */
    public Adapter_category_listing(Activity activity, ArrayList<HashMap<String, String>> cat_list) {
        this.activity = activity;
        this.cat_list = cat_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adptr_category_list, parent, false);

        MyViewHolder holder = new MyViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainholder, final int position) {
        final MyViewHolder holder = (MyViewHolder) mainholder;


        holder.tv_cat_text.setText(cat_list.get(position).get("cat_title"));
        // Picasso replaces any pending icon load for this ImageView, so a recycled tile gets only
        // the current row's icon.
        Picasso.with(activity).load(cat_list.get(position).get("cat_icon_url")).into(holder.iv_cat_icon);

        // Resets to the unselected look first because the later checks cover only "1" and "0". A
        // row with any other value, such as "2", therefore gets this plain look instead of keeping
        // a recycled tile's state.
        holder.ll_selction.setVisibility(View.GONE);
        holder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.white));

        holder.rl_main_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips "0" to "1" and "1" to "0"; any other value is left alone, yet the refresh
                // below still runs.
                if (cat_list.get(position).get("is_selected").equalsIgnoreCase("0")){
                    SelectCategory.cat_list.get(position).put("is_selected", "1");
                }
                else if (cat_list.get(position).get("is_selected").equalsIgnoreCase("1")){
                    SelectCategory.cat_list.get(position).put("is_selected", "0");
                }
                SelectCategory.adpater_notify();
            }
        });

        // A selected tile shows ll_selction over a whitelike background; an unselected one hides
        // it over white.
        if (cat_list.get(position).get("is_selected").equalsIgnoreCase("1")) {
            holder.ll_selction.setVisibility(View.VISIBLE);
            holder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.whitelike));
        } else if (cat_list.get(position).get("is_selected").equalsIgnoreCase("0")) {
            holder.ll_selction.setVisibility(View.GONE);
            holder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
    }


    @Override
    public int getItemCount() {
        return cat_list.size();
    }

    /**
     * Caches the tile's child views once per inflated layout, so each bind only sets content and
     * colours.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ll_selction;
        private final ImageView iv_cat_icon;
        private final TextView tv_cat_text;
        private final RelativeLayout rl_main_item;
        private final LinearLayout ll_catt;
        private final LinearLayout ll_main_select;


        public MyViewHolder(View view) {
            super(view);

            ll_selction = (LinearLayout) view.findViewById(R.id.ll_selction);
            iv_cat_icon = (ImageView) view.findViewById(R.id.iv_cat_icon);
            tv_cat_text = (TextView) view.findViewById(R.id.tv_cat_text);
            rl_main_item = (RelativeLayout) view.findViewById(R.id.rl_main_item);
            ll_catt = (LinearLayout) view.findViewById(R.id.ll_catt);
            ll_main_select = (LinearLayout) view.findViewById(R.id.ll_main_select);
        }


    }
}
