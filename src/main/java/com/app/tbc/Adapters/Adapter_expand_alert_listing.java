/*
 * Shows live-stream alerts grouped under header titles in an expandable list, where each child is
 * a map with the stream's cover, title, description and start time. Tapping a child's alert icon,
 * when a connection is present, posts the stream id with the user's key and id to the
 * addStreamingAlert endpoint. On status "1" the child is removed from its group; a group left
 * empty is dropped and Alerts.check_item_exist is called. The header list and child map are shared
 * with the caller by reference and changed in place, so the caller sees the removals.
 */
package com.app.tbc.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import com.app.tbc.Account.Alerts;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_expand_alert_listing extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data keyed by header title
    private HashMap<String, ArrayList<HashMap<String, String>>> _listDataChild;

    public Adapter_expand_alert_listing(Context context, List<String> listDataHeader,
                                        HashMap<String, ArrayList<HashMap<String, String>>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    /**
     * Sets only the context; the header list and child map stay null, and every group and child
     * method dereferences them.
     */
    public Adapter_expand_alert_listing(Context applicationContext) {

        this._context = applicationContext;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are found through the header title, not the group index, so two equal titles in
        // the header list share one child list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds returns false, so the list does not expect an
        // id to follow an item after data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // The unchecked cast needs every child entry to be a HashMap<String, String>.
        final HashMap<String, String> childText = (HashMap<String, String>) getChild(groupPosition, childPosition);

        // A recycled row is reused as is and inflation happens only when none is given; every
        // field below is set again either way.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.adptr_alert_list_item, null);
        }

        ImageView news_image = (ImageView) convertView.findViewById(R.id.news_image);
        ImageView iv_alert = (ImageView) convertView.findViewById(R.id.iv_alert);
        TextView tv_new_title = (TextView) convertView.findViewById(R.id.tv_new_title);
        TextView tv_news_desc = (TextView) convertView.findViewById(R.id.tv_news_desc);
        TextView tv_news_date = (TextView) convertView.findViewById(R.id.tv_news_date);

        Picasso.with(_context).load(childText.get("vs_cover_url")).into(news_image);
        tv_new_title.setText(childText.get("vs_title"));
        tv_news_desc.setText(childText.get("vs_description"));
        tv_news_date.setText(childText.get("vs_start_time"));

        // The listener is set anew on each call and captures this child's map and its group and
        // child positions.
        iv_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (InternetConnection.checkConnection(_context)) {
                    // The positions captured here are used later, when the response arrives, to
                    // pick which child to remove.
                    getlive_api_alert(childText.get("vs_id"), childPosition, groupPosition);
                } else {
                    Toast.makeText(_context, _context.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();

                }

            }
        });

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.adptr_alert_list_group, null);
        }


        TextView tv_group = (TextView) convertView.findViewById(R.id.tv_group);
        tv_group.setText(headerTitle);


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    private void getlive_api_alert(final String vs_id, final int childpos, final int grouppos) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();


            // The body fields are added only when is_login is "1"; otherwise an empty JSON object
            // is posted.
            if (PreferenceUtil.getData(_context).getString("is_login", "").equalsIgnoreCase("1")) {

                jsonObject.put("api_key", PreferenceUtil.getData(_context).getString("security_key", ""));
                jsonObject.put("user_id", PreferenceUtil.getData(_context).getString("user_id", ""));
                jsonObject.put("vs_id", vs_id);
            }


            Log.e("responce", jsonObject.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The endpoint URL is the Base_Url string resource followed by "addStreamingAlert".
        JsonObjectRequest jsonObjReq1 = new JsonObjectRequest(Request.Method.POST,
                _context.getString(R.string.Base_Url) + "addStreamingAlert", jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("respo_getlive_api_alert", response.toString());

                        try {

                            // Any status other than "1" shows the server's message; a missing
                            // status or message key throws JSONException, which is only printed.
                            if (response.getString("status").equalsIgnoreCase("1")) {


                                // Throws JSONException when "data" is missing or is not an object,
                                // and that skips the removal below.
                                response.getJSONObject("data");


                                // Removes from the shared child list by the captured index, so
                                // later children in that group move down one place.
                                _listDataChild.get(_listDataHeader.get(grouppos)).remove(childpos);
                                if (_listDataChild.get(_listDataHeader.get(grouppos)).size() > 0) {
                                    notifyDataSetChanged();
                                } else {

                                    // Dropping the group shifts every later group index down by
                                    // one; the child map keeps its entry under that title.
                                    _listDataHeader.remove(grouppos);
                                    notifyDataSetChanged();
                                    // Called only after the last child of a group has been
                                    // removed.
                                    Alerts.check_item_exist();

                                }


                            } else {
                                Toast.makeText(_context, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged and leave the list unchanged.
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }

        };
        // Each attempt waits 20000 ms, and retry rethrows the error, so a failed attempt is not
        // repeated and goes straight to the error listener.
        jsonObjReq1.setRetryPolicy(new RetryPolicy() {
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

        // A new request queue is created on each tap, and the request is added to it.
        RequestQueue requestQueue = Volley.newRequestQueue(_context);
        requestQueue.add(jsonObjReq1);
    }


}
