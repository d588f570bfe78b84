/*
 * Shows the app's categories as a three-column grid inside a fragment, loaded with one POST to the
 * categoryList endpoint. onCreateView inflates the layout and calls init, which wires the views
 * and starts Get_category_api when the device is online; offline, the progress view stays up and
 * only a toast appears. The response listener refills the shared static cat_list with active
 * categories and attaches a fresh adapter. The notification button opens the notification screen
 * for logged-in users and the sign-up/login dialog otherwise.
 */
package com.app.tbc.Category;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Account.Notification;
import com.app.tbc.Adapters.Adapter_cat_listing;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends Fragment {
    private View view;
    /**
     * Static and public, so the list outlives this fragment; each successful load clears and
     * refills it, and the same list instance is handed to the adapter.
     */
    public static ArrayList<HashMap<String, String>> cat_list = new ArrayList<HashMap<String, String>>();
    private RecyclerView rv_category_list;
    private LinearLayout ll_progress;
    private ImageView btn_notification;
    /**
     * Both are set from the display metrics in onCreateView and are static, so they hold whatever
     * the last created instance wrote.
     */
    public static float height, width;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_category, container, false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = (displayMetrics.widthPixels);
        height = (displayMetrics.widthPixels);
        init();
        return view;
    }

    private void init() {
        rv_category_list = (RecyclerView) view.findViewById(R.id.rv_category_list);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        btn_notification = (ImageView) view.findViewById(R.id.btn_notification);
        // Three columns per row, filled left to right in the order of cat_list.
        rv_category_list.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        if (InternetConnection.checkConnection(getActivity())) {
            rv_category_list.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Get_category_api();
        } else {
            rv_category_list.setVisibility(View.GONE);
            ll_progress.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }
        btn_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login state is the string stored under is_login; only "1" counts as logged in,
                // and a missing key reads as empty and so as logged out.
                if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                    startActivity(new Intent(getActivity(), Notification.class));
                } else {
                    MainActivity.dialog_signup_login();
                }

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Home-> Categories Screen");
    }
    /**
     * Builds the request body from stored preferences and queues the POST; all view updates are
     * left to the listeners, which Volley runs later on the main thread.
     */
    private void Get_category_api() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            // Logged-in users send their stored key, id and language flag; guests send empty
            // credentials and language "1". first_key is sent in both cases.
            if (PreferenceUtil.getData(getActivity()).getString("is_login", "").equalsIgnoreCase("1")) {
                jsonObj.put("first_key", PreferenceUtil.Apikey);
                jsonObj.put("api_key", PreferenceUtil.getData(getActivity()).getString("security_key", ""));
                jsonObj.put("user_id", PreferenceUtil.getData(getActivity()).getString("user_id", ""));
                jsonObj.put("is_login", PreferenceUtil.getData(getActivity()).getString("is_login", ""));
                jsonObj.put("lang", PreferenceUtil.getData(getActivity()).getString("language_flag", ""));
            } else {
                jsonObj.put("first_key", PreferenceUtil.Apikey);
                jsonObj.put("api_key", "");
                jsonObj.put("user_id", "");
                jsonObj.put("is_login", "");
                jsonObj.put("lang", "1");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url) + "categoryList", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply can arrive after the fragment is detached; with no host activity the
                // toast and adapter calls below would have no context, so the result is dropped.
                if (getActivity() == null) return;
                try {
                    // "1" fills the grid, "400" hands off to the login flow, and any other status
                    // hides the progress view and shows a toast.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONArray category = response.getJSONObject("data").getJSONArray("categories");
                        // Cleared only after a status of "1", so a rejected reload leaves the
                        // previous list in place.
                        cat_list.clear();
                        for (int i = 0; i < category.length(); i++) {
                            JSONObject jsonObject = category.getJSONObject(i);
                            // Only entries whose cat_status is "1" are kept; five categories with
                            // two of them at "0" give a grid of three.
                            if (jsonObject.getString("cat_status").equalsIgnoreCase("1")) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("cat_id", jsonObject.getString("cat_id"));
                                map.put("cat_title", jsonObject.getString("cat_title"));
                                map.put("cat_icon_url", jsonObject.getString("cat_icon_url"));
                                map.put("cat_status", jsonObject.getString("cat_status"));
                                // Every category starts unselected; is_selected is a string flag,
                                // not a boolean.
                                map.put("is_selected", "0");
                                cat_list.add(map);
                            }
                        }
                        // A new adapter is built on every successful load rather than notifying an
                        // earlier one.
                        Adapter_cat_listing category_listing = new Adapter_cat_listing(getActivity(), cat_list);
                        rv_category_list.setAdapter(category_listing);
                        rv_category_list.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        PreferenceUtil.returnLogin(getActivity());
                    } else {
                        ll_progress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nodata_availablenow), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as the success path.
                if (getActivity() == null) return;
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getActivity().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are sent; the credentials travel in the JSON body.
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Each attempt may take up to 20000 ms, and retry rethrows the error, so Volley makes no
        // second attempt and a timeout goes straight to the error listener despite the large retry
        // count.
        jsObjRequest.setRetryPolicy(new RetryPolicy() {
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
        BaseApplication.getInstance().addToRequestQueue(jsObjRequest);
    }


}
