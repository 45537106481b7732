/*
 * Volley success callback for one location record's upload. Any JSON response, whatever its
 * content, marks that record as synced on the service; the response body is never read.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;

import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class LocationResponseListener implements Response.Listener<JSONObject> {
    final BackgroundGeolocationService service;
    final LocationRecord locationRecord;

    LocationResponseListener(BackgroundGeolocationService service, LocationRecord locationRecord) {
        this.service = service;
        this.locationRecord = locationRecord;
    }

    @Override public void onResponse(JSONObject response) {
        this.handleResponse(response);
    }

    public void handleResponse(JSONObject json) {
        service.onLocationSynced(true, this.locationRecord);
    }
}
