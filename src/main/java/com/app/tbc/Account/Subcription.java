/*
 * Lists subscription plans in a cover-flow pager and starts payment for the plan the user picks.
 * On create, if online, plan_list_api fetches the plans into the static sub_plan_list, narrows it
 * to the purchased plan when there is one, and builds the pager over it. The page listener and
 * subscribe button index into that list by the pager's current item. A subscribe goes through
 * dialog_subscribe_confirm to demo_api, which requests an invoice from payment_url, saves it to
 * preferences and opens PayBillActivity.
 */
package com.app.tbc.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_subcription_view;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.CrousalView.CoverFlow;
import com.app.tbc.CrousalView.PagerContainer;
import com.app.tbc.MainActivity;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subcription extends AppCompatActivity {

    private ImageView btn_back;

    private TextView tv_tool_title, btn_subscribe;

    private PagerContainer mContainer;
    /**
     * Static, so it outlives this screen and is shared with dialog_plan_details1. plan_list_api
     * clears and refills it, and may replace it with a one-plan list. Each entry maps the plan's
     * JSON fields to strings.
     */
    private static ArrayList<HashMap<String, String>> sub_plan_list = new ArrayList<HashMap<String, String>>();
    private static Dialog dialog_plan_details;
    /**
     * Holds the newest instance, set in onCreate. The static dialog_plan_details1 builds its
     * dialog on it, so an onCreate must have run first.
     */
    private static Activity activity;
    /**
     * Kept as a field so the yes and no listeners can dismiss the dialog that was opened last.
     */
    private Dialog dialog_subcrip_confirm;
    private LinearLayout ll_progress, ll_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcription);
        activity = this;

        init();
    }

    private void init() {

        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);

        btn_subscribe = (TextView) findViewById(R.id.btn_subscribe);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tv_tool_title.setText(getResources().getString(R.string.subscription_plans));

        mContainer = (PagerContainer) findViewById(R.id.pager_container);

        // Offline, the plans are not requested, so the pager gets no adapter. Online, the content
        // is hidden behind the progress view until plan_list_api swaps them back.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            ll_main.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            plan_list_api();
        } else {
            Toast.makeText(Subcription.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }


        btn_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button acts only while the stored is_subscribe is 0, which is also the
                // default when the key is missing. A purchased current plan does nothing, and a
                // logged-out user gets the signup/login dialog. Otherwise the confirm dialog opens
                // for the current pager index.
                if (PreferenceUtil.getData(activity).getString("is_subscribe", "0").equalsIgnoreCase("0")) {

                    if (sub_plan_list.get(mContainer.getViewPager().getCurrentItem()).get("is_purchased").equalsIgnoreCase("1")) {
                    } else {
                        if (PreferenceUtil.getData(Subcription.this.getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                            dialog_subscribe_confirm(mContainer.getViewPager().getCurrentItem());
                        } else {
                            MainActivity.dialog_signup_login1(Subcription.this);
                        }
                    }
                }
            }
        });

        mContainer.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The button text follows the selected plan's is_purchased flag; a value other
                // than 0 or 1 leaves the previous text in place.
                if (sub_plan_list.get(position).get("is_purchased").equalsIgnoreCase("0")) {
                    btn_subscribe.setText(getString(R.string.subscribe));
                } else if (sub_plan_list.get(position).get("is_purchased").equalsIgnoreCase("1")) {
                    btn_subscribe.setText(getString(R.string.subscribed));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Myaccount-> Subscription Screen");
    }

    @Override
    public void onBackPressed() {

        // When the static flag is 1, back opens MainActivity and finishes this screen instead of
        // returning. It then resets the flag to 0, so only one back press is redirected.
        if (PreferenceUtil.MyFirebaseMessagingService_subscr_backpress==1) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            PreferenceUtil.MyFirebaseMessagingService_subscr_backpress=0;
        } else {
            super.onBackPressed();
        }
    }

    // Loads the subscription plan list
    private void plan_list_api() {

        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();

            // first_key is always sent. The other fields use the stored login when is_login is 1,
            // and otherwise send empty credentials with is_login 0 and lang 1.
            jsonObject.put("first_key", PreferenceUtil.Apikey);

            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "0");
                jsonObject.put("lang", "1");
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest plansRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "getPlansList", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Only status 1 builds the pager and swaps the progress view for the content.
                    // Status 400 sends the user to login. Other statuses, and network errors (the
                    // error listener is empty), leave the progress view showing.
                    if (response.getString("status").equalsIgnoreCase("1")) {

                        JSONObject dataObject = response.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("planList");

                        // Cleared before the refill so a repeated load does not append duplicates
                        // to the static list.
                        sub_plan_list.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each plan must carry all nine fields. A missing one throws
                            // JSONException, which is caught below and stops the rest of the pager
                            // setup.
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("plan_id", jsonObject.getString("plan_id"));
                            hashMap.put("name", jsonObject.getString("name"));
                            hashMap.put("duration", jsonObject.getString("duration"));
                            hashMap.put("description", jsonObject.getString("description"));
                            hashMap.put("status", jsonObject.getString("status"));
                            hashMap.put("plan_add_time", jsonObject.getString("plan_add_time"));
                            hashMap.put("plan_update_time", jsonObject.getString("plan_update_time"));
                            hashMap.put("price", jsonObject.getString("price"));
                            hashMap.put("is_purchased", jsonObject.getString("is_purchased"));
                            sub_plan_list.add(hashMap);
                        }

                        // index of the last purchased plan, if any
                        String stFlag = "";
                        String stName;
                        // stFlag ends as the index of the last plan with is_purchased 1, or stays
                        // empty if none has it; e.g. flags 0,1,1 give "2".
                        for (int i = 0; i < sub_plan_list.size(); i++) {
                            if (sub_plan_list.get(i).get("is_purchased").equalsIgnoreCase("1")) {
                                stFlag = "" + i;
                            }
                        }

                        // if a plan is purchased, show only that plan
                        ArrayList<HashMap<String, String>> sub_plan_listTest = new ArrayList<HashMap<String, String>>();
                        // The loop copies only the entry at that index, so a purchased plan leaves
                        // a one-item list, and the button reads subscribed_to followed by that
                        // plan's name.
                        if (!stFlag.equalsIgnoreCase("")) {
                            for (int i = 0; i < sub_plan_list.size(); i++) {
                                if (Integer.parseInt(stFlag) == i) {
                                    sub_plan_listTest.add(sub_plan_list.get(i));
                                }
                            }

                            // The chosen map was already added to the new list, so clearing the
                            // old list does not lose it.
                            sub_plan_list.clear();
                            sub_plan_list = sub_plan_listTest;

                            stName = getString(R.string.subscribed_to);
                            btn_subscribe.setText(stName + " " + sub_plan_list.get(0).get("name"));
                        }

                        final ViewPager pager = mContainer.getViewPager();
                        // The adapter reads whichever list sub_plan_list points to now, either the
                        // full list or the single purchased plan.
                        final PagerAdapter adapter = new Adapter_subcription_view(getApplicationContext(), sub_plan_list);

                        // Volley delivers responses on the main thread, so runOnUiThread runs this
                        // at once. The adapter is therefore set before the page limit and
                        // cover-flow settings below are applied.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pager.setAdapter(adapter);
                            }
                        });

                        // Keeping as many offscreen pages as there are plans keeps every page
                        // alive. Unclipped children let neighbouring pages draw beside the current
                        // one.
                        pager.setOffscreenPageLimit(adapter.getCount());
                        pager.setClipChildren(false);

                        mContainer.setOverlapEnabled(true);

                        new CoverFlow.Builder()
                                .with(pager)
                                .pagerMargin(0f)
                                .scale(0.3f)
                                .spaceSize(0f)
                                .build();

                        ll_main.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);

                    }else if(response.getString("status").equalsIgnoreCase("400")){

                        PreferenceUtil.returnLogin(Subcription.this);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // retry rethrows at once, so the plan request gets one 20000 ms attempt and the large
        // retry count is never used.
        plansRequest.setRetryPolicy(new RetryPolicy() {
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

        RequestQueue requestQueue = Volley.newRequestQueue(Subcription.this);
        requestQueue.add(plansRequest);

    }

    /**
     * Static so it can be called without an instance. It shows a full-screen dialog on the stored
     * activity with the description of plan pos, which must be a valid index into sub_plan_list.
     */
    public static void dialog_plan_details1(int pos) {
        dialog_plan_details = new Dialog(activity, R.style.full_screen_dialog);
        dialog_plan_details.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blue_light_tran)));
        dialog_plan_details.setContentView(R.layout.dialog_plans_details);

        dialog_plan_details.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_plan_details.show();

        TextView plan_details = (TextView) dialog_plan_details.findViewById(R.id.plan_details);
        plan_details.setText(sub_plan_list.get(pos).get("description"));
    }

    /**
     * pos is the pager's current index and feeds only the dialog text. demo_api reads the current
     * pager item again rather than taking pos.
     */
    public void dialog_subscribe_confirm(final int pos) {
        dialog_subcrip_confirm = new Dialog(activity, R.style.full_screen_dialog);
        dialog_subcrip_confirm.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.blue_light_tran)));
        dialog_subcrip_confirm.setContentView(R.layout.dialog_subscri_confirm);

        dialog_subcrip_confirm.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_subcrip_confirm.show();

        Button btn_yes = (Button) dialog_subcrip_confirm.findViewById(R.id.btn_yes);
        Button btn_no = (Button) dialog_subcrip_confirm.findViewById(R.id.btn_no);
        TextView subcription_text = (TextView) dialog_subcrip_confirm.findViewById(R.id.subcription_text);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the dialog stays open with a toast so the user can tap yes again.
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    dialog_subcrip_confirm.dismiss();
                    demo_api();
                } else {
                    Toast.makeText(Subcription.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_subcrip_confirm.dismiss();
            }
        });

        // Duration 1 ends the sentence with sub_con3 and any other value with sub_con4; e.g. price
        // 10 and duration 3 give sub_con1 10 sub_con2 3 sub_con4.
        if(sub_plan_list.get(pos).get("duration").equalsIgnoreCase("1")){
            subcription_text.setText(activity.getString(R.string.sub_con1) + " " + sub_plan_list.get(pos).get("price") + " "
                    + activity.getString(R.string.sub_con2) + " " + sub_plan_list.get(pos).get("duration") + " " + activity.getString(R.string.sub_con3));
        }else {
            subcription_text.setText(activity.getString(R.string.sub_con1) + " " + sub_plan_list.get(pos).get("price") + " "
                    + activity.getString(R.string.sub_con2) + " " + sub_plan_list.get(pos).get("duration") + " " + activity.getString(R.string.sub_con4));
        }

    }

    private void demo_api() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(Subcription.this);
        progrssDilogee.show_dialog();

        // Uri.encode already turns spaces in each value into %20, so the replaceAll below only
        // changes spaces in the payment_url resource itself. The amount and reason come from the
        // plan on the current pager page.
        String base_url = (getString(R.string.payment_url) + "?app=" + Uri.encode(PreferenceUtil.getData(getApplicationContext()).getString("splash_app_app_tag", ""))
                + "&secret=" + Uri.encode(PreferenceUtil.getData(getApplicationContext()).getString("splash_app_secrect_tag", "")) + "&customer=" + Uri.encode(PreferenceUtil.getData(getApplicationContext()).getString("user_full_name", ""))
                + "&amount=" + Uri.encode(sub_plan_list.get(mContainer.getViewPager().getCurrentItem()).get("price")) + "&reason=" + Uri.encode(sub_plan_list.get(mContainer.getViewPager().getCurrentItem()).get("name")));

        String newUrlString = base_url.replaceAll(" ", "%20");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, newUrlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On status 200 the six invoice fields are saved under p_ keys, one apply
                    // each. A missing data, invoice or field throws, and the catch below only
                    // hides the progress dialog.
                    if (jsonObject.getInt("status") == 200) {

                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        JSONObject jsonObject3 = jsonObject1.getJSONObject("invoice");

                        PreferenceUtil.putData(getApplicationContext()).putString("p_reference", jsonObject3.getString("reference")).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("p_payer_name", jsonObject3.getString("payer_name")).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("p_amount", jsonObject3.getString("amount")).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("p_reason", jsonObject3.getString("reason")).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("p_updated_at", jsonObject3.getString("updated_at")).apply();
                        PreferenceUtil.putData(getApplicationContext()).putString("p_created_at", jsonObject3.getString("created_at")).apply();

                    }

                    // The progress dialog is hidden on every reply that parses. Only status 200
                    // opens PayBillActivity with the current plan's plan_id; other statuses just
                    // close the progress dialog with no message.
                    progrssDilogee.hide_diloge();

                    if (jsonObject.getInt("status") == 200) {
                        Intent intent = new Intent(getApplicationContext(), PayBillActivity.class);
                        intent.putExtra("plan_id", sub_plan_list.get(mContainer.getViewPager().getCurrentItem()).get("plan_id"));
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progrssDilogee.hide_diloge();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // This GET sends everything in the URL query, so no body parameters are supplied.
                return null;
            }
        };
        // Same single-attempt policy: a 20000 ms timeout, and any error goes straight to the error
        // listener, which hides the progress dialog.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        // A new RequestQueue is created for each payment request rather than one being shared.
        RequestQueue requestQueue = Volley.newRequestQueue(Subcription.this);
        requestQueue.add(stringRequest);
    }

}
