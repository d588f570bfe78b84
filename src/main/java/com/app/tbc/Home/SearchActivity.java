/*
 * Search screen: the search button checks the typed text, hides the keyboard and, when online,
 * posts the keyword to searchResults through search_api. A status-1 response rebuilds the static
 * result list and a new adapter in one step, with no paging; any other status shows the server's
 * message. The static list and adapter let details_change update one row's is_favourite from
 * elsewhere, once a search has succeeded. init also replaces the edit text's cursor drawable
 * through reflection.
 */
package com.app.tbc.Home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.tbc.Adapters.Adapter_search;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*Search Screen*/
public class SearchActivity extends AppCompatActivity
{
    private ImageView btn_back,btn_search;
    private RecyclerView rv_serch_list;
    /**
     * Static so the static details_change can notify it; it stays null until the first successful
     * search.
     */
    private static Adapter_search adapter_search;
    private EditText ed_search;
    /**
     * Rows of the latest successful search. Each search clears it, and because it is static it
     * outlives this activity instance.
     */
    private static ArrayList<HashMap<String, String>> search_list = new ArrayList<>();
    private LinearLayout ll_progress;
/*---------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().trackScreenView("Search Screen");
    }


    /*---------------------------------------------------------------------------------*/

    private void init()
    {
        btn_back = (ImageView)findViewById(R.id.btn_back);
        btn_search = (ImageView)findViewById(R.id.btn_search);
        rv_serch_list = (RecyclerView) findViewById(R.id.rv_serch_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_serch_list.setLayoutManager(mLayoutManager);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        ed_search = (EditText) findViewById(R.id.ed_search);

        btn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaves the screen the same way the system back key does.
                onBackPressed();
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The check looks at the raw text; search_api trims the text before sending it.
                if(ed_search.getText().toString().isEmpty())
                {
                    Toast.makeText(SearchActivity.this, getString(R.string.type_please), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The keyboard is closed through whichever view holds focus; if no view is
                    // focused, this step is skipped.
                    View view1 = SearchActivity.this.getCurrentFocus();
                    if (view1 != null)
                    {
                        InputMethodManager imm = (InputMethodManager) SearchActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                    if (InternetConnection.checkConnection(getApplicationContext())) {
                        // Old results are hidden behind the progress layout until the response
                        // decides what to show.
                        rv_serch_list.setVisibility(View.GONE);
                        ll_progress.setVisibility(View.VISIBLE);
                        search_api();
                    } else {
                        // When offline, nothing is sent and the old results stay hidden.
                        rv_serch_list.setVisibility(View.GONE);
                        ll_progress.setVisibility(View.GONE);
                        Toast.makeText(SearchActivity.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //------ changing the cursor color
        Field f = null;
        // Looks up TextView's private mCursorDrawableRes field; if the running platform lacks it,
        // f stays null and the default cursor is kept.
        try {
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (f != null) {
            f.setAccessible(true);
            try {
                // Writes the cursor drawable's resource id straight into ed_search's field; a
                // refused write is only printed.
                f.set(ed_search, R.drawable.cursor);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    /*---------------------------------------------------------------------------------*/
    private void search_api()
    {

        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();
            // first_key from PreferenceUtil.Apikey goes into every request, whether or not the
            // user is signed in.
            jsonObject.put("first_key", PreferenceUtil.Apikey);

            // The stored key, user id, login flag and language are sent only when is_login is "1";
            // otherwise the first three go empty and lang is fixed at "1".
            if(PreferenceUtil.getData(getApplicationContext()).getString("is_login","").equalsIgnoreCase("1"))
            {
                jsonObject.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
                jsonObject.put("is_login", PreferenceUtil.getData(getApplicationContext()).getString("is_login", ""));
                jsonObject.put("lang", PreferenceUtil.getData(getApplicationContext()).getString("language_flag", ""));
            }
            else
            {
                jsonObject.put("api_key", "");
                jsonObject.put("user_id", "");
                jsonObject.put("is_login", "");
                jsonObject.put("lang", "1");
            }
            // The keyword is sent trimmed, unlike the text the button checked.
            jsonObject.put("keyword", ed_search.getText().toString().trim());
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                getResources().getString(R.string.Base_Url)+"searchResults", jsonObject, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                // Logs the whole response under the tag respo_search_result.
                Log.e("respo_search_result", response.toString());
                try
                {
                    if (response.getString("status").equalsIgnoreCase("1"))
                    {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray newsResult = data.getJSONArray("newsResult");


                        // Each successful search replaces all rows; results are not paged.
                        search_list.clear();
                        for (int i = 0; i < newsResult.length(); i++)
                        {

                            JSONObject jsonObject2 = newsResult.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put("news_id", jsonObject2.getString("news_id"));
                            map.put("cat_id", jsonObject2.getString("cat_id"));
                            map.put("news_title", jsonObject2.getString("news_title"));
                            map.put("news_description", jsonObject2.getString("news_description"));
                            map.put("news_type", jsonObject2.getString("news_type"));
                            map.put("news_tags", jsonObject2.getString("news_tags"));
                            map.put("news_is_breaking", jsonObject2.getString("news_is_breaking"));
                            map.put("news_image_url", jsonObject2.getString("news_image_url"));
                            map.put("news_video_url", jsonObject2.getString("news_video_url"));
                            map.put("news_is_video_series", jsonObject2.getString("news_is_video_series"));
                            map.put("news_video_parent_id", jsonObject2.getString("news_video_parent_id"));
                            map.put("news_video_length", jsonObject2.getString("news_video_length"));
                            map.put("news_is_paid", jsonObject2.getString("news_is_paid"));
                            map.put("news_status", jsonObject2.getString("news_status"));
                            map.put("news_add_by", jsonObject2.getString("news_add_by"));
                            // news_add_time is stored as the server sent it, without reformatting.
                            map.put("news_add_time", jsonObject2.getString("news_add_time"));
                            map.put("news_last_update_time", jsonObject2.getString("news_last_update_time"));
                            map.put("news_views_count", jsonObject2.getString("news_views_count"));
                            map.put("news_top_stories", jsonObject2.getString("news_top_stories"));
                            map.put("cat_title", jsonObject2.getString("cat_title"));
                            // is_favourite is kept per row so details_change can overwrite it
                            // later.
                            map.put("is_favourite", jsonObject2.getString("is_favourite"));

                            search_list.add(map);

                        }

                        // A new adapter is made for each search, and the list is shown only after
                        // all rows are built.
                        adapter_search = new Adapter_search(SearchActivity.this, search_list);
                        rv_serch_list.setAdapter(adapter_search);
                        rv_serch_list.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Any status other than 1 hides the progress and toasts the server's
                        // message, and the list stays hidden.
                        ll_progress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The log line carries the real error message, while the user sees the same
                // no-internet toast for every Volley error.
                Log.d("VolleyError", "Error: " + error.getMessage());
                ll_progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        })
        {
            /**
             * No extra request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt waits up to 20000 ms. retry rethrows the error, so Volley never makes a
        // second attempt and the error listener runs after the first failure or timeout.
        jsonObjReq.setRetryPolicy(new RetryPolicy()
        {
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

        BaseApplication.getInstance().addToRequestQueue(jsonObjReq);
    }


    /*---------------------------------------------------------------------------------*/

    public static void details_change(int pos, String value, int flag)
    {
        // Only flag 11 is handled: value becomes row pos's is_favourite and the adapter redraws. A
        // search must have succeeded and pos must be inside the list, or this throws.
        if(flag == 11)
        {
            search_list.get(pos).put("is_favourite", value);
            adapter_search.notifyDataSetChanged();

        }
    }
/*---------------------------------------------------------------------------------*/
}
