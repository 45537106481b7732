/*
 * Volley JSON request that sends a body with caller-supplied headers, reports every raw HTTP
 * response on the default EventBus as a Bundle, and turns the status code into a Volley success or
 * error. The constructor fixes the retry policy and tags the request with its URL.
 * parseNetworkResponse runs on Volley's worker thread before the listeners fire.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String LOG_TAG = "TSLocationManager";

    private JSONObject headers;

    public HttpRequest(int method, String url, JSONObject json,
            JSONObject headers,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        super(method, url, json, listener, errorListener);
        // A 20-second timeout with zero retries means a slow or failed request is reported once
        // and never resent by Volley.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the URL lets a RequestQueue cancel all pending requests to the same
        // endpoint through cancelAll(url).
        setTag(url);
        this.headers = headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.info("Response: " + response.statusCode);
        String body = null;

        Bundle event = new Bundle();
        event.putString("name", "http");
        event.putInt("status", response.statusCode);
        event.putBoolean("response", true);
        if (response.data != null) {
            // The body is decoded with the platform default charset; a null data array leaves body
            // null and omits responseText.
            body = new String(response.data);
            event.putString("responseText", body);
        }
        // Posted before the status check, so subscribers see failures as well as successes.
        EventBus.getDefault().post(event);

        // 200, 201 and 204 continue as success; any other status becomes an error, and the body
        // is logged when there is one.
        if ((response.statusCode != 200) && (response.statusCode != 201) && (response.statusCode != 204)) {
            if (body != null) {
                TSLog.error("Sync failure");
                Log.i(LOG_TAG, body);
                return Response.error(new VolleyError("Invalid server response; status: " + response.statusCode));
            } else {
                return Response.error(new VolleyError("Unknown server error"));
            }
        }

        JSONObject jsonResponse = new JSONObject();
        // An empty body, as with a 204, or one that is not a JSON object still succeeds, returning
        // an empty JSONObject.
        if (body != null && body.length() > 0) {
            try { jsonResponse = new JSONObject(body); } catch (JSONException ex ) {
                TSLog.warn("No JSON found in server response");
            }
        }
        return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
    }
    @Override
    public Map getHeaders()
    {
        Map<String, String> params = new HashMap<String, String>();
        // headers must be non-null. A JSONException stops the loop, but keys copied before it are
        // still returned.
        Iterator<String> it = headers.keys();
        try {
            while (it.hasNext()) {
                String k = it.next();
                if (k != null) { params.put(k, headers.getString(k)); }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
