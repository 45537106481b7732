package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley JSON request that sends caller-supplied headers and posts an http event for every
 * response.
 */
public class HttpRequest extends JsonObjectRequest {
	private static final String LOG_TAG = "TSLocationManager";
    private JSONObject headers;
	/**
	 * For posting a JSONObject to a JSON-aware server with the given headers
	 * 
	 * @param method
	 * @param url
	 * @param jsonRequest
	 * @param jsonHeaders
	 * @param listener
	 * @param errorListener
	 */
	public HttpRequest(int method, String url, JSONObject jsonRequest, JSONObject jsonHeaders, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		// 20 second timeout, no retries.
		setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Tagging by URL lets the queue cancel all pending requests for that URL at once.
		setTag(url);
        headers = jsonHeaders;
	}

    @Override
    public Map<String,String> getHeaders() {
        // Builds a fresh map on each call. Null keys are skipped, and a JSONException stops the
        // copy, returning the headers gathered so far.
        HashMap<String, String> params = new HashMap<String, String>();
        Iterator<String> i = headers.keys();
        try {
            while(i.hasNext()) {
                String k = i.next();
                if (k != null) {
                    params.put(k, headers.getString(k));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String responseText = null;
		
		TSLog.info("Response: " + response.statusCode);
		// Post an event about the response from the server (status, response text)
		Bundle event = new Bundle();
		event.putString("name", "http");
		event.putInt("status", response.statusCode);
		event.putBoolean("response", true);

		if (response.data != null) {
			responseText = new String(response.data);
			event.putString("responseText", responseText);
		}
		
		EventBus.getDefault().post(event);
		
		// Only 200, 201 and 204 reach the response listener; 401 and the rest go to the error
		// listener.
		if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
			JSONObject result = new JSONObject();

			// See if a JSON response exists, if so, attempt to parse it.
			if (responseText.length() > 0) {
				try {
					// A body that is not JSON still yields success, with an empty result object.
					result = JSONObjectInstrumentation.init(responseText);
				} catch (JSONException e) {
					TSLog.warn("No JSON found in server response");
				}
			}

			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// A failure with a body reports the status code; one without a body gets a generic
			// message.
			if (responseText != null) {
				TSLog.error("Sync failure");
				Log.i(LOG_TAG, responseText);
				String err = "Invalid server response; status: " + response.statusCode;
				return Response.error(new VolleyError(err));
			}
			return Response.error(new VolleyError("Unknown server error"));
		}
	}
}
