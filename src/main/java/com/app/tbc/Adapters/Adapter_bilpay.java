/*
 * Binds bill-pay operator rows to cards that show sop_name as the title and sop_description,
 * parsed as HTML, as the expandable body. The row maps in the passed list are the only state:
 * onBindViewHolder reads is_selected to draw each card, the click listener writes it, and
 * notifyDataSetChanged joins the two. The operator id handed to PayBillActivity.Pay_bill is the
 * row's sop_id.
 */
package com.app.tbc.Adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.tbc.Account.PayBillActivity;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Expandable bill-pay list. Each row keeps its own open state in "is_selected" ("0" closed,
 * anything else open), so several rows can be expanded at once. Opening a row picks its operator
 * and submits the payment request for it.
 */
public class Adapter_bilpay extends RecyclerView.Adapter {
    Activity activity;
    ArrayList<HashMap<String, String>> billpay_list;
    private int selectedPosition = -1;

    /**
     * Keeps the caller's list rather than a copy, so the is_selected flags written on tap are
     * visible to anyone else holding it.
     */
    public Adapter_bilpay(Activity activity, ArrayList<HashMap<String, String>> cat_list) {
        this.activity = activity;
        this.billpay_list = cat_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adptr_billpay_list, parent, false);

        MyViewHolder holder = new MyViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainholder, final int position) {
        final MyViewHolder holder = (MyViewHolder) mainholder;


        holder.bill_pay_title.setText(billpay_list.get(position).get("sop_name"));
        // Html.fromHtml turns the description's markup into styled text for the TextView named
        // webview.
        holder.webview.setText(Html.fromHtml(billpay_list.get(position).get("sop_description")));

        holder.cv_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap flips "0" to "1", which submits the payment with this operator, and any
                // other value to "0". Then every row is rebound so the arrow and body update.
                if (billpay_list.get(position).get("is_selected").equalsIgnoreCase("0")) {
                    billpay_list.get(position).put("is_selected", "1");
                    // The call happens only when a card opens, so collapsing a card sends nothing.
                    PayBillActivity.Pay_bill(billpay_list.get(position).get("sop_id"));
                } else {
                    billpay_list.get(position).put("is_selected", "0");
                }
                notifyDataSetChanged();
            }
        });
        // Both branches set the body and the arrow because recycled cards keep the last row's
        // look. Every row needs an is_selected value, or this call throws NullPointerException.
        if (billpay_list.get(position).get("is_selected").equalsIgnoreCase("0")) {
            holder.ll_sub_main.setVisibility(View.GONE);
            holder.down_up_arrow.setImageResource(R.drawable.down_arrow);
        } else {
            holder.ll_sub_main.setVisibility(View.VISIBLE);
            holder.down_up_arrow.setImageResource(R.drawable.up_arrow);
        }

    }


    @Override
    public int getItemCount() {
        return billpay_list.size();
    }

    /**
     * Finds the card, title, body, arrow and expandable container once per inflated card, so each
     * bind only sets content.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView webview;
        private final LinearLayout ll_sub_main;
        private final ImageView down_up_arrow;
        private final CardView cv_main;
        private final TextView bill_pay_title;


        public MyViewHolder(View view) {
            super(view);
            ll_sub_main = (LinearLayout) view.findViewById(R.id.ll_sub_main);
            down_up_arrow = (ImageView) view.findViewById(R.id.down_up_arrow);
            bill_pay_title = (TextView) view.findViewById(R.id.bill_pay_title);
            webview = (TextView) view.findViewById(R.id.webview);
            cv_main = (CardView) view.findViewById(R.id.cv_main);
        }


    }
}
