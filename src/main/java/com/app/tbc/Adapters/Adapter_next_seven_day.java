/*
 * Shows a horizontal strip of day cells built from string maps holding the keys date, day_char,
 * current, is_selected, full_date and full_date_for_api. Only the first bind that runs while flag
 * is false takes its highlight from the map's is_selected value. After that, every bind compares
 * the row with selectedPosition, which a click sets. Each bind writes the shown state back into
 * the map. The highlighted row pushes its full_date into the static LiveStriming.tv_result1. A
 * click also asks LiveStriming to load data for that day through getlive_datewise_api.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.tbc.LiveStriming.LiveStriming;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_next_seven_day extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<HashMap<String, String>> next_seven_day_list;
    /**
     * Starts at -1, which matches no row, and holds the last clicked position after that.
     */
    private int selectedPosition = -1;
    /**
     * Stays false until the first bind reaches the else branch, then stays true for the life of
     * this adapter.
     */
    private boolean flag = false;

    public Adapter_next_seven_day(Activity activity, ArrayList<HashMap<String, String>> next_seven_day_list) {
        this.activity = activity;
        this.next_seven_day_list = next_seven_day_list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adptr_next_seven_day, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder mainHolder = (MyViewHolder) holder;
        mainHolder.item_day.setText(next_seven_day_list.get(position).get("date"));
        mainHolder.item_week.setText(next_seven_day_list.get(position).get("day_char"));

        // A "current" value of "1" shows the dot. Any other value hides it with INVISIBLE, so
        // cells stay aligned.
        if (next_seven_day_list.get(position).get("current").equalsIgnoreCase("1")){
            mainHolder.item_point.setVisibility(View.VISIBLE);
        }else {
            mainHolder.item_point.setVisibility(View.INVISIBLE);
        }

        if (flag) {
            if (selectedPosition == position) {
                // The map's is_selected is overwritten to match what is drawn, so the list carries
                // the highlight state.
                next_seven_day_list.get(position).put("is_selected","1");
                mainHolder.item_day.setBackgroundResource(R.drawable.day_selected_shape_normal1);
                mainHolder.item_day.setTextColor(activity.getResources().getColor(R.color.white));
                // Binding the highlighted row also updates the shared date label on LiveStriming.
                LiveStriming.tv_result1.setText(next_seven_day_list.get(position).get("full_date"));
            } else {
                next_seven_day_list.get(position).put("is_selected","0");
                mainHolder.item_day.setTextColor(activity.getResources().getColor(R.color.gray_82));
                mainHolder.item_day.setBackgroundColor(activity.getResources().getColor(R.color.transparent_all));
            }
        }else {
            if (next_seven_day_list.get(position).get("is_selected").equalsIgnoreCase("1")){
                next_seven_day_list.get(position).put("is_selected","1");
                mainHolder.item_day.setBackgroundResource(R.drawable.day_selected_shape_normal1);
                mainHolder.item_day.setTextColor(activity.getResources().getColor(R.color.white));
                LiveStriming.tv_result1.setText(next_seven_day_list.get(position).get("full_date"));
            }else {
                next_seven_day_list.get(position).put("is_selected","0");
                mainHolder.item_day.setTextColor(activity.getResources().getColor(R.color.gray_82));
                mainHolder.item_day.setBackgroundColor(activity.getResources().getColor(R.color.transparent_all));
            }
            // Set only after the first bind in this branch, so later binds use selectedPosition
            // instead of is_selected.
            flag = true;
        }

        mainHolder.ll_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is updated, the position stored, and notifyDataSetChanged rebinds
                // every row so the previous highlight is cleared. The date-wise request is then
                // sent using full_date_for_api rather than the display date.
                LiveStriming.tv_result1.setText(next_seven_day_list.get(position).get("full_date"));
                selectedPosition = position;
                notifyDataSetChanged();
                LiveStriming.getlive_datewise_api(next_seven_day_list.get(position).get("full_date_for_api"));
            }
        });

    }

    @Override
    public int getItemCount() {
        return next_seven_day_list.size();
    }

    /**
     * Caches the weekday and day-number text views, the current-day dot and the clickable root of
     * each row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView item_week, item_day;
        private final View item_point;
        private final LinearLayout ll_main;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_week = itemView.findViewById(R.id.item_week);
            item_day = itemView.findViewById(R.id.item_day);
            item_point = itemView.findViewById(R.id.item_point);
            ll_main = itemView.findViewById(R.id.ll_main);

        }
    }
}
