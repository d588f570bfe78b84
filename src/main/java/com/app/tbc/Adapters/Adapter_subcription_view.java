/*
 * Supplies ViewPager pages for subscription plans, one per map, showing name, price and duration
 * plus a details link. instantiateItem inflates a page, localises two labels and the duration unit
 * by the language_flag preference, and wires the link to Subcription's static plan-details dialog.
 * The page view is its own key, matched by identity in isViewFromObject and removed in
 * destroyItem.
 */
package com.app.tbc.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.tbc.Account.Subcription;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_subcription_view extends PagerAdapter {

    private TextView plan_title;
    private TextView plan_duration;
    private TextView plan_details;
    private TextView plan_price;
    private TextView validfor;
    private ArrayList<HashMap<String, String>> sub_plan_list;

    Context mContext;
    LayoutInflater mLayoutInflater;

    private Dialog dialog_plan_details;
    public Adapter_subcription_view(Context context, ArrayList<HashMap<String, String>> sub_plan_list) {
        this.sub_plan_list = sub_plan_list;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = mLayoutInflater.inflate(R.layout.adpter_subcription, container, false);
       // These fields are reassigned for every page built, so between calls they refer only to the
       // latest page.
       plan_title = (TextView) itemView.findViewById(R.id.plan_title);
       plan_duration = (TextView) itemView.findViewById(R.id.plan_duration);
       plan_details = (TextView) itemView.findViewById(R.id.plan_details);
       validfor = (TextView) itemView.findViewById(R.id.validfor);
       plan_price = (TextView) itemView.findViewById(R.id.plan_price);

       // language_flag "2" swaps in the _swalihi strings for the validity and details labels;
       // other values keep the layout's own text.
       if (PreferenceUtil.getData(mContext).getString("language_flag", "").equalsIgnoreCase("2"))
       {
           validfor.setText(mContext.getResources().getString(R.string.validfor_swalihi));
           plan_details.setText(mContext.getResources().getString(R.string.viewdetails_swalihi));
       }

        // The listener captures this page's position and passes it to
        // Subcription.dialog_plan_details1, which must accept an index into the same plan list.
        plan_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Subcription.dialog_plan_details1(position);
            }
        });
        plan_title.setText(sub_plan_list.get(position).get("name"));
        // The price is shown after the literal prefix "TZS ", e.g. price "5000" becomes "TZS
        // 5000".
        plan_price.setText("TZS " +sub_plan_list.get(position).get("price"));
        // duration "1" uses the singular unit and any other value the plural one, e.g. "1" gives
        // "1 " plus the month string and "6" gives "6 " plus the months string. Each map must have
        // duration, because equalsIgnoreCase is called on the lookup.
        if (sub_plan_list.get(position).get("duration").equalsIgnoreCase("1"))
        {
            if (PreferenceUtil.getData(mContext).getString("language_flag", "").equalsIgnoreCase("2"))
            {
                plan_duration.setText(sub_plan_list.get(position).get("duration")+" "+mContext.getResources().getString(R.string.month_swalihi));
            }else {
                plan_duration.setText(sub_plan_list.get(position).get("duration") +" "+mContext.getResources().getString(R.string.month));
            }

        }else {
            if (PreferenceUtil.getData(mContext).getString("language_flag", "").equalsIgnoreCase("2"))
            {
                plan_duration.setText(sub_plan_list.get(position).get("duration") +" "+mContext.getResources().getString(R.string.months_swalihi));
            }
            else
            {
                plan_duration.setText(sub_plan_list.get(position).get("duration") +" "+mContext.getResources().getString(R.string.months));
            }
        }


           // The page is attached before returning, as PagerAdapter requires; destroyItem later
           // removes the same view.
           container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return sub_plan_list.size();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
