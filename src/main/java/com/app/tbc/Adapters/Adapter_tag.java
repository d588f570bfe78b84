package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.tbc.R;

import java.util.List;

/**
 * The tag strip of a news row: one small label per tag.
 */
public class Adapter_tag extends RecyclerView.Adapter<Adapter_tag.MyViewHolder> {

    private final Activity activity;
    private final List<String> taglist;

    public Adapter_tag(Activity activity, List<String> taglist) {
        this.activity = activity;
        this.taglist = taglist;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adptr_tag_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.tv_tag.setText(taglist.get(position));
    }

    @Override
    public int getItemCount() {
        return taglist.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_tag;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_tag = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }
}
