/*
 * Volley error callback for one location record's upload. It hands the error to the service first,
 * then reports that same record as not synced.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorbefen.locationmanager.data.LocationRecord;

class LocationErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final LocationRecord locationRecord;

    LocationErrorListener(BackgroundGeolocationService service, LocationRecord locationRecord) {
        this.service = service;
        this.locationRecord = locationRecord;
    }
    @Override public void onErrorResponse(VolleyError error) {
        service.onHttpError(error);
        service.onLocationSynced(false, this.locationRecord);
    }
}
