/*
 * Shows the categories the server returns for the current user in a three-column grid and lets the
 * user send back the chosen set. On creation the activity posts to selectedCategoryList. It keeps
 * only entries whose cat_status is "1" in the shared static cat_list and builds a new
 * Adapter_mange_cat over that list. Tapping update reads is_selected from each entry of the same
 * list, joins the chosen ids with commas, stores them in preferences and posts them to
 * userCategoryAdd. A successful update closes the screen. Both requests run only after a
 * connection check passes, and both show a progress dialog while they are in flight.
 */
package com.app.tbc.Account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_mange_cat;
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

public class ManageCategories extends AppCompatActivity {

    private TextView tv_tool_title;
    private ImageView btn_back;
    /**
     * Filled from the display metrics in onCreate; public and static, so any class can read them
     * without a reference to this activity.
     */
    public static float width, height;
    private RecyclerView rv_category_list;
    /**
     * Static and shared: the fetch handler clears and refills it, the adapter is built over it,
     * and Get_Select_cat reads only the is_selected value of each map, so a selection counts only
     * once it is written into these maps.
     */
    public static ArrayList<HashMap<String, String>> cat_list = new ArrayList<>();
    /**
     * Static so that adpater_notify can reach it; it stays null until the first successful fetch
     * assigns it.
     */
    public static Adapter_mange_cat adapter_category_listing;
    private Button btn_update;
    /**
     * Comma-joined ids of the chosen categories, written by Get_Select_cat and sent by
     * Set_category_api; it is empty until a selection succeeds.
     */
    private String selectcat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_categories);
        // The screen size in pixels is stored in the static fields before init builds any views.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        width = displaymetrics.widthPixels;
        height = displaymetrics.widthPixels;
        init();
    }

    private void init() {
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.manage_categories));
        btn_update = (Button) findViewById(R.id.btn_update);
        rv_category_list = (RecyclerView) findViewById(R.id.rv_category_list);
        rv_category_list.setLayoutManager(new GridLayoutManager(ManageCategories.this, 3));
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, then the selection; Get_Select_cat must run
                // before Set_category_api because it fills selectcat, which the request body
                // carries.
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    if (Get_Select_cat()) {
                        Set_category_api();
                    } else {
                        Toast.makeText(ManageCategories.this, getString(R.string.plsselect_cat), Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(ManageCategories.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // The list is fetched once per creation; without a connection the grid stays empty and
        // only a toast appears.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            Get_category_api();
        } else {
            Toast.makeText(ManageCategories.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the grid after the shared list changes; it needs the adapter set by a successful
     * fetch, since the field is null before that.
     */
    public static void adpater_notify() {
        adapter_category_listing.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name each time the activity comes to the front, not only when it is
        // created.
        BaseApplication.getInstance().trackScreenView("Myaccount-> Manage Categories");
    }

    private void Get_category_api() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        ProgrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // A logged-in user (is_login "1") sends the stored key, id, login flag and language;
            // anyone else sends empty credentials and language "1".
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                jsonObject.put("first_key", PreferenceUtil.Apikey);
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "");
                jsonObject.put("lang", "1");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Posts the JSON body to the Base_Url resource plus selectedCategoryList; Volley delivers
        // both listeners on the main thread, so they can touch views directly.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "selectedCategoryList", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responce) {
                Log.e("respo_getCategory", "" + responce.toString());

                try {
                    String status = responce.getString("status");

                    // Status "1" carries data.selectedCategories, "400" hands off to
                    // PreferenceUtil.returnLogin, and any other status shows the server's message.
                    if (status.equalsIgnoreCase("1")) {
                        JSONArray jsonArray_get_data = responce.getJSONObject("data").getJSONArray("selectedCategories");
                        // Clearing before the refill stops a repeat fetch from appending
                        // duplicates; entries whose cat_status is not "1" are dropped, so three
                        // entries with statuses 1, 0, 1 give a list of two.
                        cat_list.clear();
                        for (int i = 0; i < jsonArray_get_data.length(); i++) {
                            JSONObject jsonObject = jsonArray_get_data.getJSONObject(i);
                            if (jsonObject.getString("cat_status").equalsIgnoreCase("1")) {
                                HashMap<String, String> hash_category = new HashMap<>();
                                hash_category.put("cat_id", jsonObject.getString("cat_id"));
                                hash_category.put("cat_title", jsonObject.getString("cat_title"));
                                hash_category.put("cat_icon_url", jsonObject.getString("cat_icon_url"));
                                hash_category.put("cat_status", jsonObject.getString("cat_status"));
                                hash_category.put("is_selected", jsonObject.getString("is_selected"));
                                cat_list.add(hash_category);
                            }
                        }
                        // A new adapter is made on every fetch and stored in the static field, so
                        // adpater_notify always uses the current one.
                        adapter_category_listing = new Adapter_mange_cat(ManageCategories.this, cat_list);
                        rv_category_list.setAdapter(adapter_category_listing);
                        ProgrssDilogee.hide_diloge();
                    } else if (status.equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(ManageCategories.this);
                    } else {
                        ProgrssDilogee.hide_diloge();
                        Toast.makeText(ManageCategories.this,responce.getString("message"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ProgrssDilogee.hide_diloge();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                ProgrssDilogee.hide_diloge();
                // Every Volley failure, server errors included, shows the same no-internet
                // message.
                Toast.makeText(ManageCategories.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are sent; the credentials travel in the JSON body instead.
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }

        };
        // Each attempt gets a 20-second timeout, and retry rethrows at once, so a failed attempt
        // goes straight to the error listener.
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A new request queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(ManageCategories.this);
        requestQueue.add(jsonRequest);
    }

    /**
     * Builds the list by appending each selected id plus a comma, then drops the final comma. For
     * example, ids 4, 7 and 9, where 4 and 9 have is_selected "1", give "4,9," and then "4,9".
     * When nothing is selected it returns false and leaves selectcat and preferences unchanged.
     */
    private boolean Get_Select_cat() {
        boolean status = false;
        String cats = "";
        for (int i = 0; i < cat_list.size(); i++) {
            if (cat_list.get(i).get("is_selected").equalsIgnoreCase("1")) {
                cats = cats + cat_list.get(i).get("cat_id") + ",";
                Log.e("respo_Select_cat====>", cats);
                status = true;
            }
        }
        if (status) {
            // A true status means at least one id and its comma were appended, so the string is
            // never empty when it is trimmed.
            selectcat = cats.substring(0, cats.length() - 1);
            // Written to preferences before the request is sent, so the choice is kept even if the
            // upload fails.
            PreferenceUtil.putData(getApplicationContext()).putString("selectcat", selectcat).apply();
            Log.e("respo_Select_cat", selectcat);
        }
        return status;
    }

    /**
     * Sends the stored key, user id and selectcat; unlike the fetch, it sends no first_key,
     * is_login or lang.
     */
    private void Set_category_api() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        ProgrssDilogee.show_dialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject.put("selected_cat", selectcat);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "userCategoryAdd", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responce) {
                Log.e("respo_setCategory", "" + responce.toString());

                try {
                    String status = responce.getString("status");
                    // On success the activity closes without reloading the shared cat_list.
                    if (status.equalsIgnoreCase("1")) {
                        ProgrssDilogee.hide_diloge();
                        Toast.makeText(ManageCategories.this, getString(R.string.cat_upsate_success), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ProgrssDilogee.hide_diloge();
                        Toast.makeText(ManageCategories.this, responce.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ProgrssDilogee.hide_diloge();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                ProgrssDilogee.hide_diloge();
                Toast.makeText(ManageCategories.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }

        };
        // Same policy as the fetch: a 20-second timeout, and a failure goes straight to the error
        // listener with no retry.
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(ManageCategories.this);
        requestQueue.add(jsonRequest);
    }

    /**
     * Back finishes this activity directly, with no confirmation.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
