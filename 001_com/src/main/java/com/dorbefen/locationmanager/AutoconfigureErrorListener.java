/*
 * Volley error callback for an autoconfigure request. It only logs the error under the
 * TSLocationManager tag and leaves the service and its settings untouched.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class AutoconfigureErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;

    AutoconfigureErrorListener(BackgroundGeolocationService service) {
        this.service = service;
    }
    @Override public void onErrorResponse(VolleyError error) {
        Log.i("TSLocationManager", "----------- autoconfigure onError: " + error.toString());

    }
}
