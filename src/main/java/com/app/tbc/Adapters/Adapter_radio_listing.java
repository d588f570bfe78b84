/*
 * Supplies ViewPager pages, one per map in the radio list, each showing the map's rs_title.
 * instantiateItem inflates a page, adds it to the container and returns the view itself as the
 * page key. isViewFromObject matches by identity against that key, and destroyItem removes the
 * same view from the pager.
 */
package com.app.tbc.Adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_radio_listing extends PagerAdapter {

    private TextView tv_radio_title;
    ArrayList<HashMap<String,String>>radiolist;

    Context mContext;
    LayoutInflater mLayoutInflater;

    public Adapter_radio_listing(Context context, ArrayList<HashMap<String, String>> radiolist) {
        mContext = context;
        this.radiolist = radiolist;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = mLayoutInflater.inflate(R.layout.adpter_radio, container, false);
        // The field is overwritten for each page built, so after several calls it points only at
        // the last page's title view.
        tv_radio_title = (TextView) itemView.findViewById(R.id.tv_radio_title);
        tv_radio_title.setText(radiolist.get(position).get("rs_title"));
        // PagerAdapter expects the page to be attached here; the pager removes it again through
        // destroyItem.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return radiolist.size();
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
