/*
 * Keeps a process-wide registry of circular geofence regions, saves it as a JSON array in shared
 * preferences and registers it with Google Play services geofencing. The static map keyed by
 * identifier is the shared state. initialize loads the saved entries and registers them. add,
 * addAllFromJson, addAndRegister, remove and removeAll change the map, and all but add then save
 * and re-register it. Each registration first removes the previous one and then submits every
 * region in the map. initialize must run first, because the monitoring paths read the API client
 * and service it stores.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one region's settings, while the static members hold the shared registry and
 * the Play services handles.
 */
public class TSGeofence {

    /**
     * Shared by all instances and set by startMonitoring. It stays null until the first
     * registration, which keeps stopMonitoring from removing anything before then.
     */
    public static PendingIntent pendingIntent;
    /**
     * Built lazily by getGeofence and cached, so changes to the public fields after the first
     * build are not reflected in what gets registered.
     */
    private Geofence geofence;
    public String identifier;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    public int flags;
    /**
     * Bit mask of Geofence transition constants, derived from the three notify flags in the
     * constructor.
     */
    public int transitionTypes;

    private static String logTag = "TSLocationManager";
    private static BackgroundGeolocationService service;
    private static SharedPreferences prefs;
    /**
     * Registry keyed by identifier, so a second add with the same identifier replaces the earlier
     * entry. removeAll swaps it for a new map, and addAllFromJson restores it from a copy on
     * failure.
     */
    private static Map geofences = new HashMap();

    private static String latitudeError = "Latitude is required";
    private static String longitudeError = "Longitude is required";
    private static String radiusError = "Radius is required";
    private static String identifierError = "Identifier is required";
    private static String transitionError = "A transition-type is required";
    /**
     * Messages from the most recent addAllFromJson call. They are cleared at the start of each
     * call and read by getErrorMessages.
     */
    private static ArrayList errors = new ArrayList();

    private static GoogleApiClient googleApiClient;
    private static String pendingMessage;

    public TSGeofence(String _identifier, float _radius, double _lat, double _lng, boolean  _notifyOnEntry, boolean _notifyOnExit, boolean _notifyOnDwell, int _loiteringDelay) {
        identifier      = _identifier;
        radius          = _radius;
        latitude        = _lat;
        longitude       = _lng;
        notifyOnEntry   = _notifyOnEntry;
        notifyOnExit    = _notifyOnExit;
        notifyOnDwell   = _notifyOnDwell;
        loiteringDelay  = _loiteringDelay;

        // Example: notifyOnEntry and notifyOnDwell set gives ENTER (1) | DWELL (4) = 5. With no
        // flag set the mask stays 0.
        transitionTypes = 0;

        if (notifyOnEntry) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER; }
        if (notifyOnExit) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT; }
        if (notifyOnDwell) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL; }
    }

    /**
     * Only builds and stores the region. It neither persists nor registers, leaving that to
     * callers such as addAndRegister and addAllFromJson.
     */
    public static TSGeofence add(String _identifier, float _radius, double _lat, double _lng, boolean  _notifyOnEntry, boolean _notifyOnExit, boolean _notifyOnDwell, int _loiteringDelay) {
        TSGeofence geofence = new TSGeofence(_identifier, _radius, _lat, _lng, _notifyOnEntry, _notifyOnExit, _notifyOnDwell, _loiteringDelay);
        // Built before it enters the map, so an invalid region throws IllegalArgumentException here.
        geofence.getGeofence();
        geofences.put(_identifier, geofence);
        TSLog.info("Add geofence: " + _identifier);
        return geofence;
    }

    /**
     * Does nothing before initialize has set prefs. Otherwise it unregisters, empties the map and
     * saves the empty list.
     */
    public static void removeAll() {
        if (prefs != null) {
            stopMonitoring();
            geofences = new HashMap();
            persist();
            TSLog.info("Removed all geofences");
        }
    }

    /**
     * Order matters: prefs must be set before load reads it, and load must fill the map before
     * startMonitoring registers it.
     */
    public static void initialize(BackgroundGeolocationService _service, GoogleApiClient googleAPI) {
        googleApiClient = googleAPI;
        service = _service;
        prefs = service.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        load();
        startMonitoring();
    }

    public static boolean remove(String _identifier) {
        boolean removed = false;

        // An unknown identifier returns false without touching storage or monitoring.
        if (geofences.containsKey(_identifier)) {
            TSLog.info("Remove geofence: " + _identifier);
            geofences.remove(_identifier);
            persist();
            removed = true;
            // Re-registering the remaining map also drops the removed region, and when the map is
            // now empty startMonitoring only stops monitoring.
            if (googleApiClient.isConnected()) {
                startMonitoring();
            }
        }
        return removed;
    }

    /**
     * Validates and adds the elements in order and returns false at the first bad one. persist and
     * startMonitoring run only when every element succeeded.
     */
    public static boolean addAllFromJson(JSONArray jgeofences) {
        errors.clear();
        // On failure the map is put back as it was, dropping the entries this call added.
        Map before = new HashMap(geofences);

        try {
            for (int i=0;i<jgeofences.length();i++) {
                JSONObject jgeofence = jgeofences.getJSONObject(i);
                try {
                    boolean notifyOnEntry   = false;
                    boolean notifyOnExit    = false;
                    boolean notifyOnDwell   = false;
                    int loiteringDelay      = 0;

                    if (jgeofence.has("notifyOnEntry")) {
                        notifyOnEntry = jgeofence.getBoolean("notifyOnEntry");
                    }

                    if (jgeofence.has("notifyOnExit")) {
                        notifyOnExit = jgeofence.getBoolean("notifyOnExit");
                    }

                    if (jgeofence.has("notifyOnDwell")) {
                        notifyOnDwell = jgeofence.getBoolean("notifyOnDwell");
                    }

                    if (jgeofence.has("loiteringDelay")) {
                        loiteringDelay = jgeofence.getInt("loiteringDelay");
                    }

                    // Validate
                    if (!jgeofence.has("latitude")) { errors.add(latitudeError); }
                    if (!jgeofence.has("longitude")) { errors.add(longitudeError); }
                    if (!jgeofence.has("radius")) { errors.add(radiusError); }
                    if (!jgeofence.has("identifier")) { errors.add(identifierError); }
                    // Unlike load, which defaults to entry, this rejects an element with no
                    // transition flag.
                    if (!(notifyOnEntry || notifyOnExit || notifyOnDwell)) { errors.add(transitionError); }

                    // errors holds messages for this one element only, since the loop returns on
                    // the first failure. An element missing both latitude and radius yields two
                    // messages.
                    if (!errors.isEmpty()) {
                        geofences = before;
                        return false;
                    }

                    add(
                            jgeofence.getString("identifier"),
                            (float) jgeofence.getDouble("radius"),
                            jgeofence.getDouble("latitude"),
                            jgeofence.getDouble("longitude"),
                            notifyOnEntry,
                            notifyOnExit,
                            notifyOnDwell,
                            loiteringDelay
                    );
                } catch (IllegalArgumentException e) {
                    // A Builder rejection restores the map but adds nothing to errors, so
                    // getErrorMessages returns an empty string in this case.
                    TSLog.error("Failed to add geofence");
                    e.printStackTrace();
                    geofences = before;
                    return false;
                }
            }

            // Write to SharedPrefs.
            persist();
            startMonitoring();
        } catch (JSONException e) {
            // Reached when an element is not an object or a present field has the wrong type, for
            // example a radius string that cannot be read as a number.
            TSLog.error("Failed to parse geofences JSON");
            e.printStackTrace();
            geofences = before;
            return false;
        }
        return true;
    }

    /**
     * Single-region form without the field validation of addAllFromJson. A Builder rejection
     * reaches the caller as IllegalArgumentException before anything is saved.
     */
    public static TSGeofence addAndRegister(String _identifier, float _radius, double _lat, double _lng, boolean  _notifyOnEntry, boolean _notifyOnExit, boolean _notifyOnDwell, int _loiteringDelay) {
        TSGeofence geofence = add(_identifier, _radius, _lat, _lng, _notifyOnEntry, _notifyOnExit, _notifyOnDwell, _loiteringDelay);

        persist();
        startMonitoring();

        return geofence;
    }

    public static String getErrorMessages() {
        // Puts a newline after each message. For example, missing latitude and radius give
        // "Latitude is required", newline, "Radius is required", newline. With no errors the
        // result is an empty string.
        String result = "";
        Iterator iterator = errors.iterator();
        while (iterator.hasNext()) {
            result += iterator.next() + "\n";
        }
        return result;
    }

    public static void stopMonitoring() {
        // Removes the whole registration tied to the shared intent rather than single regions, and
        // leaves the map unchanged.
        if ((pendingIntent != null) && googleApiClient.isConnected()) {
            TSLog.info("Stop monitoring geofences");
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
        }
    }

    public static void startMonitoring() {
        // While disconnected nothing happens, not even the stop, so the registered set can lag
        // behind the map until a later call while connected.
        if (googleApiClient.isConnected()) {
            stopMonitoring();
            if (!geofences.isEmpty()) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // INITIAL_TRIGGER_ENTER makes Play services report an entry right away for regions
                // the device is already inside.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

                Iterator iterator = geofences.values().iterator();
                while (iterator.hasNext()) {
                    TSGeofence tsgeofence = (TSGeofence) iterator.next();
                    builder.addGeofence(tsgeofence.getGeofence());
                }
                GeofencingRequest geofenceRequest = builder.build();

                Intent intent = new Intent(service, GeofenceService.class);

                // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each
                // call. So GeofenceService receives the transitions, and stopMonitoring can remove
                // the registration by this intent.
                pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofenceRequest, pendingIntent);
                TSLog.info("Start monitoring " + geofences.size() + " geofences");
            }
        }
    }

    /**
     * Overwrites the whole saved list with the current map under key geofences, and apply writes
     * it asynchronously. This is skipped before initialize.
     */
    private static void persist() {
        if (prefs != null) {
            JSONArray jdata = new JSONArray();
            for(Iterator iterator = geofences.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                TSGeofence geofence = (TSGeofence) entry.getValue();
                jdata.put(geofence.toJson());
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("geofences", jdata.toString());
            editor.apply();
            TSLog.info("Persisted geofences");
        }
    }

    private static void load() {
        try {
            // A missing key yields an empty array, so the first start loads nothing.
            JSONArray jdata = new JSONArray(prefs.getString("geofences", "[]"));
            TSLog.info("Loaded " + jdata.length() + " geofences");

            for (int i = 0; i < jdata.length(); i++) {
                JSONObject jgeofence = jdata.getJSONObject(i);
                boolean notifyOnEntry   = false;
                boolean notifyOnExit    = false;
                boolean notifyOnDwell   = false;
                int loiteringDelay      = 0;

                if (jgeofence.has("notifyOnEntry")) {
                    notifyOnEntry = jgeofence.getBoolean("notifyOnEntry");
                }
                if (jgeofence.has("notifyOnExit")) {
                    notifyOnExit = jgeofence.getBoolean("notifyOnExit");
                }
                if (jgeofence.has("notifyOnDwell")) {
                    notifyOnDwell = jgeofence.getBoolean("notifyOnDwell");
                }
                if (jgeofence.has("loiteringDelay")) {
                    loiteringDelay = jgeofence.getInt("loiteringDelay");
                }

                // Default to enter if at least 1 event isn't specified.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) { notifyOnEntry = true; }

                TSGeofence geofence;
                try {
                    // A JSONException from a missing or mistyped field ends the whole loop in the
                    // outer catch, keeping the entries loaded before it. A Builder rejection skips
                    // only this entry.
                    geofence = add(
                            jgeofence.getString("identifier"),
                            (float) jgeofence.getDouble("radius"),
                            jgeofence.getDouble("latitude"),
                            jgeofence.getDouble("longitude"),
                            notifyOnEntry,
                            notifyOnExit,
                            notifyOnDwell,
                            loiteringDelay
                    );
                    geofences.put(geofence.identifier, geofence);
                } catch (IllegalArgumentException e) {
                    Log.w(logTag, "- Failed to hydrate geofence");
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.w(logTag, "- Failed to hydrate geofences from JSON");
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared static intent, which is null until startMonitoring has registered
     * something. The parameter is not read.
     */
    public PendingIntent getPendingIntent(BackgroundGeolocationService service) {
        return pendingIntent;
    }

    public Geofence getGeofence() {
        // Cached after the first call, so the early build in add and the later build in
        // startMonitoring share one instance.
        if (geofence != null) { return geofence; }

        geofence = new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();

        return geofence;
    }

    /**
     * Writes the same keys that load and addAllFromJson read, so a saved region comes back with
     * the same settings. On a JSONException the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", identifier);
            json.put("radius", radius);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("notifyOnEntry", notifyOnEntry);
            json.put("notifyOnExit", notifyOnExit);
            json.put("notifyOnDwell", notifyOnDwell);
            json.put("loiteringDelay", loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
