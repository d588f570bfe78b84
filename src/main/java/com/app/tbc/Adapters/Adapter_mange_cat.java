/*
 * Shows selectable categories, each row holding a "cat_title", a "cat_icon_url" and an
 * "is_selected" flag of "0" or "1". A tap flips the flag at the same index in
 * ManageCategories.cat_list and then calls ManageCategories.adpater_notify(). Binding shows the
 * ll_selction overlay and the "whitelike" background for rows marked "1".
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

import com.app.tbc.Account.ManageCategories;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_mange_cat extends RecyclerView.Adapter {
    ArrayList<HashMap<String, String>> cat_list;
    Activity activity;
    private int selectedPosition = -1;

    private Integer[] cat_img = {
            R.drawable.entertainment,
            R.drawable.sport,
            R.drawable.business,
            R.drawable.politics,
            R.drawable.technology,
            R.drawable.startups,
            R.drawable.internationals,
            R.drawable.automobile,
            R.drawable.science,
            R.drawable.travel,
            R.drawable.miscellaneous,
            R.drawable.fashion};

    private String[] cat_text = { "Entertainment",
            "Sport",
            "Business",
            "Politics",
            "Technology",
            "startups",
            "Internationals",
            "Automobile",
            "Science",
            "Travel",
            "Miscellanceous",
            "Fashion"};

    public Adapter_mange_cat(Activity activity, ArrayList<HashMap<String, String>> cat_list) {
        this.cat_list = cat_list;
        this.activity = activity;

    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching to parent, because RecyclerView does that itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_category_list, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;
        mainHolder.tv_cat_text.setText(cat_list.get(position).get("cat_title"));
                Picasso.with(activity).
                load(cat_list.get(position).get("cat_icon_url")).
                into(mainHolder.iv_cat_icon);

        // The row is reset to the unselected look first, so a recycled holder drops the previous
        // row's state. A flag value other than "0" or "1" keeps this look.
        mainHolder.ll_selction.setVisibility(View.GONE);
        mainHolder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.white));


        mainHolder.rl_main_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from this adapter's list but written into
                // ManageCategories.cat_list at the same index, so both lists must share their
                // order. A value other than "0" or "1" is left as it is, but adpater_notify() is
                // still called.
                int pos = position;
                // Toggle the selection flag in the shared category list
                if (cat_list.get(pos).get("is_selected").equalsIgnoreCase("0")){
                    ManageCategories.cat_list.get(pos).put("is_selected","1");
                }
                else if (cat_list.get(pos).get("is_selected").equalsIgnoreCase("1")){
                    ManageCategories.cat_list.get(pos).put("is_selected","0");
                }
                ManageCategories.adpater_notify();
            }
        });

        // A missing "is_selected" throws a NullPointerException here and also in the click
        // handler.
        if (cat_list.get(position).get("is_selected").equalsIgnoreCase("1")) {
            mainHolder.ll_selction.setVisibility(View.VISIBLE);
            mainHolder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.whitelike));
        }
        else if (cat_list.get(position).get("is_selected").equalsIgnoreCase("0")) {
            mainHolder.ll_selction.setVisibility(View.GONE);
            mainHolder.ll_main_select.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
    }


    @Override
    public int getItemCount() {
        return cat_list.size();
    }

    /**
     * Caches the views of one inflated category row so binding does not look them up again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_selction;
        private final ImageView iv_cat_icon;
        private final TextView tv_cat_text;
        private final RelativeLayout rl_main_item;
        private final LinearLayout ll_catt;
        private final LinearLayout ll_main_select;


        public MyViewHolder(View v) {
            super(v);
            ll_selction = (LinearLayout) v.findViewById(R.id.ll_selction);
            iv_cat_icon = (ImageView) v.findViewById(R.id.iv_cat_icon);
            tv_cat_text = (TextView) v.findViewById(R.id.tv_cat_text);
            rl_main_item = (RelativeLayout) v.findViewById(R.id.rl_main_item);
            ll_catt = (LinearLayout) v.findViewById(R.id.ll_catt);
            ll_main_select = (LinearLayout) v.findViewById(R.id.ll_main_select);
        }
    }
}
