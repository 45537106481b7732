package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

import java.util.List;

/**
 * The location store. Records handed out by getAllForSync are locked until destroy or unlock.
 */
public interface LocationDatabase {
    void open();
    void close();
    /** Deletes records older than the given number of days. */
    void purge(int days);
    /** Stores a location; maxRecords -1 keeps all, 0 stores nothing, N keeps the newest N. */
    boolean persist(JSONObject json, int maxRecords);
    List<LocationRecord> getAll();
    List<LocationRecord> getAllForSync();
    void destroy(List<LocationRecord> records);
    void destroy(LocationRecord record);
    void unlock(List<LocationRecord> records);
    void unlock(LocationRecord record);
    Boolean save(LocationRecord record);
    Boolean lock(LocationRecord record);
    boolean clear();
    int count();
}
