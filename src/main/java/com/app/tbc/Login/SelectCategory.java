/*
 * Loads categories from the categoryList endpoint when the screen is created, shows the active
 * ones in a three-column grid, and on Next posts the chosen ids to userCategoryAdd.
 * Get_category_api refills the static cat_list with one map per category whose cat_status is "1",
 * each starting with is_selected "0". It then wraps that list in a new adapter. Get_Select_cat
 * collects the entries marked "1", joins their ids into selectcat and stores the string in
 * preferences; Set_category_api then sends it. A successful save stores login_prosess 3 and opens
 * MainActivity.
 */
package com.app.tbc.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Adapters.Adapter_category_listing;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.MainActivity;
import com.app.tbc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategory extends AppCompatActivity {

    /**
     * Static so the adapter and outside code share one list with this screen; it is cleared at the
     * start of each successful load.
     */
    public static ArrayList<HashMap<String, String>> cat_list = new ArrayList<>();
    private Button btn_next;
    private RecyclerView rv_category_list;
    /**
     * Null until a load returns at least one category; adpater_notify must not be called before
     * then or it throws a NullPointerException.
     */
    public static Adapter_category_listing adapter_category_listing;
    /**
     * Both are filled in onCreate from the display metrics, before init builds the grid.
     */
    public static float height, width;
    /**
     * Empty until Get_Select_cat finds a selection; after that it holds the comma-joined ids that
     * Set_category_api sends.
     */
    private String selectcat = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);
        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        width = (float) displaymetrics.widthPixels;
        height = (float) displaymetrics.widthPixels;
        init();
    }

    private void init() {
        btn_next = (Button) findViewById(R.id.btn_next);
        rv_category_list = (RecyclerView) findViewById(R.id.rv_category_list);
        rv_category_list.setLayoutManager(new GridLayoutManager(this, 3));

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get_Select_cat must run before Set_category_api, because it is what fills
                // selectcat and stores it. Being offline skips both, and an empty selection only
                // shows a toast.
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    if (Get_Select_cat()) {
                        Set_category_api();
                    } else {
                        Toast.makeText(SelectCategory.this, getString(R.string.plsselect_cat), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SelectCategory.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Categories are requested only once, at creation; if offline, the grid stays empty until
        // the screen is opened again.
        if (InternetConnection.checkConnection(getApplicationContext())) {
            Get_category_api();
        } else {

            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Refreshes the grid after cat_list is changed elsewhere. It relies on the adapter from the
     * last successful load.
     */
    public static void adpater_notify() {
        adapter_category_listing.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Select Categories Screen When Signup");
    }

    private void Get_category_api() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        JSONObject json = null;
        try {
            json = new JSONObject();
            // A logged-in user ("is_login" equals "1") sends the stored key, user id, login flag
            // and language_flag. Anyone else sends blanks and lang "1".
            if (PreferenceUtil.getData(getApplicationContext()).getString("is_login", "").equalsIgnoreCase("1")) {
                json.put("first_key", PreferenceUtil.Apikey);
                json.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                json.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                json.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                json.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            } else {
                json.put("first_key", PreferenceUtil.Apikey);
                json.put("api_key", "");
                json.put("user_id", "");
                json.put("is_login", "");
                json.put("lang", "1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "categoryList", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_getCategory", response.toString());
                // The dialog is hidden before parsing here, so a malformed response or error
                // status cannot leave it on screen.
                progrssDilogee.hide_diloge();
                try {
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject user = response.getJSONObject("data");
                        JSONArray jsonArray = user.getJSONArray("categories");
                        // The list is cleared before refilling so a reload does not duplicate
                        // entries. If the array is empty, the list stays empty and no adapter is
                        // set.
                        cat_list.clear();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject send_data = jsonArray.getJSONObject(i);
                                // Only active categories are kept. For example, five categories
                                // with statuses 1, 0, 1, 1, 0 give three grid cells.
                                if (send_data.getString("cat_status").equalsIgnoreCase("1")) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("cat_id", send_data.getString("cat_id"));
                                    map.put("cat_title", send_data.getString("cat_title"));
                                    map.put("cat_icon_url", send_data.getString("cat_icon_url"));
                                    map.put("cat_status", send_data.getString("cat_status"));
                                    // Every entry starts unselected; Get_Select_cat later treats
                                    // "1" as chosen.
                                    map.put("is_selected", "0");
                                    cat_list.add(map);
                                }
                            }
                            // Each successful load builds a new adapter over the same static list
                            // and attaches it to the grid.
                            adapter_category_listing = new Adapter_category_listing(SelectCategory.this, cat_list);
                            rv_category_list.setAdapter(adapter_category_listing);
                        }
                    } else {
                        Toast.makeText(SelectCategory.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", "Error: " + error.getMessage());
                progrssDilogee.hide_diloge();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(SelectCategory.this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns true and stores the ids if at least one entry is marked "1". For example, selected
     * ids 4, 7 and 9 build "4,7,9,", which is trimmed to "4,7,9". With nothing selected, it
     * returns false and leaves selectcat and the stored preference as they were.
     */
    private boolean Get_Select_cat() {
        boolean selection = false;
        String slect_id = "";
        for (int i = 0; i < cat_list.size(); i++) {
            HashMap<String, String> hashMap = cat_list.get(i);
            // Every map built in Get_category_api has an is_selected key, so this get does not
            // return null for those entries.
            if (hashMap.get("is_selected").equalsIgnoreCase("1")) {
                selection = true;
                slect_id = slect_id + hashMap.get("cat_id") + ",";
                Log.e("respo_Select_cat====>", slect_id);
            }
        }

        if (selection) {
            // Cutting one character is safe here, because selection is true only after at least
            // one id and its trailing comma were appended.
            selectcat = slect_id.substring(0, slect_id.length() - 1);
            PreferenceUtil.putData(getApplicationContext()).putString("selectcat", selectcat).apply();
            Log.e("respo_Select_cat", selectcat);
            return true;
        } else {
            return false;
        }

    }

    private void Set_category_api() {
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Sends the stored security key and user id along with the joined category ids.
            json.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            json.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            json.put("selected_cat", selectcat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "userCategoryAdd", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_setCategory", response.toString());
                try {

                    // Only a status of "1" counts as success. It stores login_prosess 3, opens
                    // MainActivity and closes this screen; any other status shows the server
                    // message and stays.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        progrssDilogee.hide_diloge();
                        PreferenceUtil.putData(getApplicationContext()).putInt("login_prosess", 3).apply();
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        progrssDilogee.hide_diloge();
                        Toast.makeText(SelectCategory.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progrssDilogee.hide_diloge();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only log and hide the dialog, so the user can press Next again.
                Log.d("VolleyError", "Error: " + error.getMessage());
                progrssDilogee.hide_diloge();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                return headers;
            }
        };
        // The same policy as the category request: 20000 ms per attempt, and retry rethrows at
        // once, so no second attempt is made.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        RequestQueue requestQueue = Volley.newRequestQueue(SelectCategory.this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Back only finishes the activity, leaving this step without saving any selection.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
