/*
 * Turns a JSON response into the stored config. It counts how many response keys are known
 * settings, writes the chosen JSON as a string under the "config" preference, then asks the
 * service to reload its settings from that preference.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;

import com.android.volley.Response;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigResponseListener implements Response.Listener<JSONObject> {
    final BackgroundGeolocationService service;

    ConfigResponseListener(BackgroundGeolocationService service) {
        this.service = service;
    }
    @Override public void onResponse(JSONObject response) {
        this.handleConfig(response);
    }

    public void handleConfig(JSONObject json) {
        JSONObject config = new JSONObject();
        Iterator it = json.keys();
        Integer found = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            // One known key is enough to store the whole response unchanged, unknown keys
            // included; e.g. {"foo":1} with no known key is stored as {"params":{"foo":1}}.
            if (Settings.values.containsKey(key)) {
                found++;
            }
        }
        // When no key of the response is a known setting, store the response under "params"
        if (found == 0) {
            try {
                config.put("params", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            config = json;
        }

        SharedPreferences.Editor editor = this.service.preferences.edit();
        editor.putString("config", config.toString());
        // commit writes synchronously, so the new config is saved before reloadSettings runs.
        editor.commit();

        this.service.reloadSettings();
    }
}
