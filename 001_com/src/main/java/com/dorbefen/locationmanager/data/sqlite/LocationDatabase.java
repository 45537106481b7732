/*
 * Opens the app's SQLite location store through one shared helper, which creates a single
 * locations table when the database file is first built.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocationDatabase extends SQLiteOpenHelper {
    private static LocationDatabase instance = null;
    private static final String DATABASE_NAME = "transistor_location_manager";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_LOCATIONS = "locations";
    private static final String COLUMN_DEFINITIONS = "id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT, json TEXT, locked BOOLEAN";
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_LOCATIONS + " (" + COLUMN_DEFINITIONS + ");";

    public static LocationDatabase getInstance(Context ctx) {
        // Builds the helper on the first call only, and later calls return it whatever context
        // they pass. The application context is kept so that no shorter-lived context is held.
        if (instance == null) {
            instance = new LocationDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(CREATE_TABLE_SQL);
        Log.d(getClass().getName(), CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
