/*
 * Keeps locations as JSON text rows through a shared SQLite helper obtained from
 * LocationDatabase.getInstance. Every method reaches the database through db(), so there is no
 * separate open step before use. A locked column marks rows already handed to a sync.
 * getAllForSync returns only unlocked rows and locks them, and destroy or unlock later ends that
 * state. Each LocationRecord is built with a reference back to this store.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.LocationRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The location store on the SQLite helper LocationDatabase (table locations: id, timestamp, json,
 * locked). The timestamp is the UTC time the record was stored, in BackgroundGeolocationService's
 * DATE_FORMAT, so that text order is time order.
 */
public class SqliteLocationDatabase implements com.dorbefen.locationmanager.data.LocationDatabase {
    private static final String TABLE = LocationDatabase.TABLE_LOCATIONS;
    private final LocationDatabase helper;

    public SqliteLocationDatabase(Context context) {
        helper = LocationDatabase.getInstance(context);
    }

    /**
     * getWritableDatabase opens or creates the database on the first call and returns the same
     * open instance after that, which is all open() relies on.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state. The zone
     * is fixed to UTC so stored text compares the same way whatever the device zone is.
     */
    private static String timestamp(long millis) {
        SimpleDateFormat df = new SimpleDateFormat(BackgroundGeolocationService.DATE_FORMAT, Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(millis);
    }

    public void open() {
        db();
    }

    public void close() {
        helper.close();
    }

    public void purge(int days) {
        // The 24L keeps the product in long arithmetic. In int it would pass 2,147,483,647 from 25
        // days on (25 days is 2,160,000,000 ms). For example, days = 1 gives a cutoff of now minus
        // 86,400,000 ms, compared as text against the stored timestamps.
        String cutoff = timestamp(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
        db().delete(TABLE, "timestamp < ?", new String[] {cutoff});
    }

    public boolean persist(JSONObject json, int maxRecords) {
        // A limit of 0 returns false without touching the database.
        if (maxRecords == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp(System.currentTimeMillis()));
        values.put("json", json.toString());
        values.put("locked", 0);
        // insert reports failure with -1, and the trim is then skipped.
        if (db().insert(TABLE, null, values) == -1) {
            return false;
        }
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids, so it relies on ids growing in insert order.
            // Locked rows are deleted too. For example, with maxRecords 3 and ids 1 to 4 present
            // after the insert, only id 1 is removed.
            db().execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)", new Object[] {maxRecords});
        }
        return true;
    }

    private List<LocationRecord> query(String selection) {
        List<LocationRecord> records = new ArrayList<LocationRecord>();
        // Ordering by id ascending returns records oldest first. Callers such as the tests index
        // into the list by that order.
        Cursor cursor = db().query(TABLE, new String[] {"id", "timestamp", "json", "locked"}, selection, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                LocationRecord record = new LocationRecord(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                record.locked = cursor.getInt(3) != 0;
                records.add(record);
            }
        } finally {
            // The finally closes the cursor even when building a record throws.
            cursor.close();
        }
        return records;
    }

    public List<LocationRecord> getAll() {
        return query(null);
    }

    public List<LocationRecord> getAllForSync() {
        // The select and the locking loop are separate steps, not one transaction. After this
        // call, a second call returns none of these rows until they are unlocked.
        List<LocationRecord> records = query("locked = 0");
        for (LocationRecord record : records) {
            record.lock();
        }
        return records;
    }

    private boolean setLocked(LocationRecord record, boolean locked) {
        ContentValues values = new ContentValues();
        values.put("locked", locked ? 1 : 0);
        // True only when exactly one row matched, so a destroyed id yields false.
        return db().update(TABLE, values, "id = ?", new String[] {String.valueOf(record.id)}) == 1;
    }

    public void destroy(List<LocationRecord> records) {
        for (LocationRecord record : records) {
            destroy(record);
        }
    }

    public void destroy(LocationRecord record) {
        db().delete(TABLE, "id = ?", new String[] {String.valueOf(record.id)});
    }

    public void unlock(List<LocationRecord> records) {
        for (LocationRecord record : records) {
            unlock(record);
        }
    }

    public void unlock(LocationRecord record) {
        // The in-memory flag is cleared even if the row update matches nothing.
        record.locked = false;
        setLocked(record, false);
    }

    /**
     * Rewrites only json and locked. The timestamp stays the insert time, so purge still ages the
     * record from when it was first stored.
     */
    public Boolean save(LocationRecord record) {
        ContentValues values = new ContentValues();
        values.put("json", record.json.toString());
        values.put("locked", record.locked ? 1 : 0);
        return db().update(TABLE, values, "id = ?", new String[] {String.valueOf(record.id)}) == 1;
    }

    public Boolean lock(LocationRecord record) {
        return setLocked(record, true);
    }

    public boolean clear() {
        // Returns true whatever number of rows was deleted.
        db().delete(TABLE, null, null);
        return true;
    }

    public int count() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db(), TABLE);
    }
}
