/*
 * Holds one location row, parsing its JSON text and uuid in the constructor; save and lock pass
 * the record to the database given at construction.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRecord {
    public Integer id = null;
    public String timestamp = null;
    public String uuid = null;
    public JSONObject json = null;
    public boolean locked = false;

    private LocationDatabase database = null;

    public LocationRecord(LocationDatabase db, Integer id, String recordTimestamp, String locationJson) {
        database = db;
        this.id = id;
        this.timestamp = recordTimestamp;
        try {
            json = new JSONObject(locationJson);
            // Invalid JSON leaves json and uuid null, and a missing uuid key leaves only uuid
            // null.
            uuid = json.getString("uuid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean save() {
        return database.save(this);
    }
    public Boolean lock() {
        locked = true;
        return database.lock(this);
    }
}
