/*
 * Volley error callback for a batch upload. It reports the error to the service, then marks the
 * whole list of items as not synced.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class SyncErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final List items;

    SyncErrorListener(BackgroundGeolocationService service, List items) {
        this.service = service;
        this.items = items;
    }

    public void onErrorResponse(VolleyError error) {
        service.onHttpError(error);
        service.onBatchSynced(false, this.items);
    }
}
