/*
 * Lists the payment operators for a plan and submits a bill payment for one of them. onCreate
 * stores the activity and the plan_id extra in static fields, then init shows the progress view
 * and calls Get_Bill_pay_option. That method fills the static bill_pay_list and hands it to
 * Adapter_bilpay. The static Pay_bill reaches the screen only through those static fields, so
 * onCreate must have run before it is called. The payment body is read from preferences.
 */
package com.app.tbc.Account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_bilpay;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the operator list for paying a plan's bill. Picking an operator in the list submits a
 * payment request for it, built from values saved in preferences.
 */
public class PayBillActivity extends AppCompatActivity {

    private ImageView btn_back;
    private TextView tv_tool_title, ref_number;
    /**
     * Static, so these outlive the instance and always point at the views of the most recently
     * initialised PayBillActivity.
     */
    private static RecyclerView rv_bill_list;
    private static LinearLayout ll_progress, ll_nodata,ll_main;
    private static Activity activity;
    /**
     * Shared operator rows; each successful load clears the list and refills it in place.
     */
    private static ArrayList<HashMap<String, String>> bill_pay_list = new ArrayList<>();
    /**
     * Sent as plan_id with each payment. Because it is static, it keeps the previous instance's
     * value when an intent arrives without extras, and it is null if no instance ever received
     * one.
     */
    private static String plan_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bill);
        // Must be set before init runs and before any Pay_bill call, since Pay_bill builds its
        // dialog, URL, preference reads and request queue from it.
        activity = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            plan_id = bundle.getString("plan_id");
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("PayBilling Screen");
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.paybill));

        rv_bill_list = (RecyclerView) findViewById(R.id.rv_bill_list);

        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);

        ref_number = (TextView) findViewById(R.id.ref_number);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_bill_list.setLayoutManager(mLayoutManager);

        // When offline, the progress view stays up and no request is sent.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_main.setVisibility(View.GONE);
            ll_nodata.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Get_Bill_pay_option();
        } else {
            ll_main.setVisibility(View.GONE);
            ll_nodata.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

        // The displayed reference comes from the p_reference preference, the same value Pay_bill
        // later sends as reference. It is set whether or not the list loads.
        ref_number.setText(getString(R.string.your_ref_number)+" "+ PreferenceUtil.getData(getApplicationContext()).getString("p_reference", ""));
    }

    private void Get_Bill_pay_option() {

        String url = getResources().getString(R.string.Base_Url) + "getOperatorList";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Only a logged-in user gets credentials in the body, and is_login is repeated as "1"
            // inside the request itself.
            if (PreferenceUtil.getData(this).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key",  PreferenceUtil.Apikey);
                jsonObject.put("api_key",  PreferenceUtil.getData(this).getString("security_key", ""));
                jsonObject.put("user_id",  PreferenceUtil.getData(this).getString("user_id", ""));
                jsonObject.put("is_login", "1");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {

                        // Rows sit under data.operatorList. A missing data object or array throws,
                        // and the catch below ends handling with the progress view still showing.
                        JSONArray travel = response.getJSONObject("data").getJSONArray("operatorList");

                        bill_pay_list.clear();

                        // An empty operatorList leaves the progress view up.
                        if (travel.length() > 0) {
                            for (int i = 0; i < travel.length(); i++) {

                                JSONObject jsonObject1 = travel.getJSONObject(i);

                                HashMap<String, String> hashMap = new HashMap<>();

                                hashMap.put("sop_id", jsonObject1.getString("sop_id"));
                                hashMap.put("sop_name", jsonObject1.getString("sop_name"));
                                hashMap.put("sop_description", jsonObject1.getString("sop_description"));
                                hashMap.put("sop_status", jsonObject1.getString("sop_status"));
                                hashMap.put("sop_add_time", jsonObject1.getString("sop_add_time"));
                                hashMap.put("sop_update_time", jsonObject1.getString("sop_update_time"));
                                // Every operator starts unselected; the flag lives in the same map
                                // that the adapter receives.
                                hashMap.put("is_selected", "0");

                                bill_pay_list.add(hashMap);
                            }

                            Adapter_bilpay adapter_bilpay = new Adapter_bilpay(PayBillActivity.this,bill_pay_list);
                            rv_bill_list.setAdapter(adapter_bilpay);

                            ll_main.setVisibility(View.VISIBLE);
                            ll_nodata.setVisibility(View.GONE);
                            ll_progress.setVisibility(View.GONE);
                        }

                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(PayBillActivity.this);
                    } else {
                        // Any status other than "1" or "400" shows the no-data view along with the
                        // server's message.
                        ll_main.setVisibility(View.GONE);
                        ll_nodata.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ll_main.setVisibility(View.GONE);
                ll_nodata.setVisibility(View.VISIBLE);
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt may take 20000 ms, and retry rethrows the error, so no second attempt is
        // made.
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(jsonArrayRequest);
    }

    ////Pay Bill API////////
    public static void Pay_bill(String pay_op_id) {

        // The dialog is built on the stored activity and hidden on each response path below,
        // including a parse failure and a network error.
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(activity);
        progrssDilogee.show_dialog();

        String url = activity.getResources().getString(R.string.Base_Url) + "requestPaySubmit";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Payment fields are filled only for a logged-in user; otherwise an empty body is
            // posted. Every value except plan_id and pay_op_id comes straight from preferences,
            // with an empty string when a key is unset.
            if (PreferenceUtil.getData(activity).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(activity).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(activity).getString("user_id", ""));
                jsonObject.put("plan_id", plan_id);
                jsonObject.put("pay_op_id", pay_op_id);
                jsonObject.put("payer_name", PreferenceUtil.getData(activity).getString("p_payer_name", ""));
                jsonObject.put("paid_amount", PreferenceUtil.getData(activity).getString("p_amount", ""));
                jsonObject.put("reference", PreferenceUtil.getData(activity).getString("p_reference", ""));
                jsonObject.put("reason", PreferenceUtil.getData(activity).getString("p_reason", ""));
                jsonObject.put("created_at", PreferenceUtil.getData(activity).getString("p_created_at", ""));
                jsonObject.put("updated_at", PreferenceUtil.getData(activity).getString("p_updated_at", ""));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Only a failure is reported to the user; a status "1" reply just closes the
                    // dialog without a message.
                    if (!response.getString("status").equalsIgnoreCase("1")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    progrssDilogee.hide_diloge();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also closes the dialog when status or message is missing, so a malformed
                    // reply does not leave it open.
                    progrssDilogee.hide_diloge();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progrssDilogee.hide_diloge();
            }
        }) {
            // An empty header map, so no extra headers are added to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // Queued on the stored activity's context, so activity must still be set when this line
        // runs.
        RequestQueue queue = Volley.newRequestQueue(activity);
        queue.add(jsonArrayRequest);
    }
}
