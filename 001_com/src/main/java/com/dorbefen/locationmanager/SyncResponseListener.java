/*
 * Volley success callback for a batch upload. Any JSON response marks every item of the batch as
 * synced at once, and the response body is left unread.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class SyncResponseListener implements Response.Listener<JSONObject> {
    final BackgroundGeolocationService service;
    final List items;

    SyncResponseListener(BackgroundGeolocationService service, List items) {
        this.service = service;
        this.items = items;
    }

    @Override public void onResponse(JSONObject response) {
        this.handleResponse(response);
    }

    public void handleResponse(JSONObject json) {
        service.onBatchSynced(true, this.items);
    }
}
