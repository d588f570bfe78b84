/*
 * Supplies rows for an AdapterView from a list of maps, each row showing rp_title and
 * rp_start_time. getCount and getItem read the list directly, getItemId uses the position as the
 * id, and getView builds the row from the map at that position.
 */
package com.app.tbc.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_slidingpanel_list extends BaseAdapter {

    /**
     * Held by reference, so changes made by the caller appear after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> upcoming_radiolist = null;
    private LayoutInflater inflater = null;

    private View rowView;
    private TextView tv_radio_title;
    private TextView tv_started_time;

    Context context;
    public Adapter_slidingpanel_list(Context context, ArrayList<HashMap<String, String>> radiolist) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.upcoming_radiolist = radiolist;
    }

    @Override
    public int getCount() {
        return upcoming_radiolist.size();
    }

    @Override
    public Object getItem(int position) {
        return upcoming_radiolist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call without using convertView, and passes a null parent, so the
     * layout root's own layout parameters are not applied. The shared fields end up pointing at
     * the most recently built row.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Holder holder = new Holder();
        rowView = inflater.inflate(R.layout.adapter_radio_slid_panel_iem, null);

        tv_radio_title = (TextView) rowView.findViewById(R.id.tv_radio_title);
        tv_started_time = (TextView) rowView.findViewById(R.id.tv_started_time);
        tv_radio_title.setText(upcoming_radiolist.get(position).get("rp_title"));
        tv_started_time.setText(upcoming_radiolist.get(position).get("rp_start_time"));
        return rowView;
    }

    public class Holder {

    }
}
