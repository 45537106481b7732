/*
 * Keeps a static registry of circular geofences keyed by identifier, mirrors it as a JSON array in
 * shared preferences, and registers it with the Google Play geofencing API. initialize loads the
 * stored array and registers it; add, addAllFromJson, remove and removeAll change the map, persist
 * writes it back and startMonitoring replaces the whole registration. Each instance holds one
 * fence's settings, derives a transition bit mask from its notify flags and builds its Geofence
 * lazily. Transitions go to GeofenceService through one shared PendingIntent, and validation
 * messages from addAllFromJson are kept for getErrorMessages.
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

public class TSGeofence {
    private static String logTag                    = "TSLocationManager";
    /**
     * Set by initialize; startMonitoring, stopMonitoring and remove call isConnected on it, so
     * initialize must run before them.
     */
    private static GoogleApiClient googleApiClient;
    private static BackgroundGeolocationService service;
    /**
     * Preference file named after logTag; null until initialize, and while null persist and
     * removeAll return without doing anything.
     */
    private static SharedPreferences preferences;

    private static String latitudeError             = "Latitude is required";
    private static String longitudeError            = "Longitude is required";
    private static String radiusError               = "Radius is required";
    private static String identifierError           = "Identifier is required";
    private static String transitionError           = "A transition-type is required";
    /**
     * Messages from the most recent addAllFromJson call; only that method clears it.
     */
    private static ArrayList errors                 = new ArrayList();
    private static String pendingMessage;

    /**
     * Identifier to TSGeofence; identifiers are unique keys, so a later add with the same one
     * wins.
     */
    private static Map geofences        = new HashMap();
    /**
     * Null until the first startMonitoring that finds a connected client and at least one fence;
     * stopMonitoring skips removal while it is null.
     */
    public static PendingIntent pendingIntent;

    public String identifier;
    public double latitude;
    public double longitude;
    public float radius;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    /**
     * OR of the ENTER, EXIT and DWELL bits chosen by the constructor; 0 when every notify flag is
     * false.
     */
    public int transitionTypes;
    public int flags;

    /**
     * Built by the first getGeofence call and cached afterwards.
     */
    private Geofence geofence;

    /**
     * load runs before startMonitoring so stored fences join the first registration; if the client
     * is not yet connected, nothing is registered here.
     */
    public static void initialize(BackgroundGeolocationService _service, GoogleApiClient googleAPI) {
        googleApiClient = googleAPI;
        service = _service;
        preferences = _service.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        load();
        TSGeofence.startMonitoring();
    }

    public static TSGeofence add(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        TSGeofence geofence = new TSGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        // Building the fence first throws IllegalArgumentException for an invalid region before
        // it enters the map. A second add with the same identifier replaces the earlier fence.
        // add neither persists nor registers; callers do that.
        geofence.getGeofence();
        geofences.put(identifier, geofence);
        TSLog.info("Add geofence: " + identifier);
        return geofence;
    }

    /**
     * Unlike add, it writes the whole map to preferences and re-registers every fence, so one call
     * replaces the previous registration.
     */
    public static TSGeofence addAndRegister(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        TSGeofence geofence = TSGeofence.add(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        TSGeofence.persist();
        TSGeofence.startMonitoring();
        return geofence;
    }

    /**
     * Clears errors on every call and stops at the first invalid entry, returning false. Entries
     * added before that one are dropped again, so the map is as it was before the call.
     * Missing notify flags default to false and loiteringDelay to 0.
     */
    public static boolean addAllFromJson(JSONArray array) {
        TSGeofence.errors.clear();
        // Shallow copy: the TSGeofence objects are shared, only map membership is restored on
        // failure.
        Map before = new HashMap(geofences);

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject geofenceData = array.getJSONObject(i);
                try {
                    // A value that can't be read as boolean or int throws JSONException, caught
                    // below, which restores the map and returns false without adding any message
                    // to errors.
                    boolean notifyOnEntry   = (geofenceData.has("notifyOnEntry")) ? geofenceData.getBoolean("notifyOnEntry") : false;
                    boolean notifyOnExit    = (geofenceData.has("notifyOnExit")) ? geofenceData.getBoolean("notifyOnExit") : false;
                    boolean notifyOnDwell   = (geofenceData.has("notifyOnDwell")) ? geofenceData.getBoolean("notifyOnDwell") : false;
                    int loiteringDelay      = (geofenceData.has("loiteringDelay")) ? geofenceData.getInt("loiteringDelay") : 0;

                    /// Check error conditions
                    if (!geofenceData.has("latitude")) TSGeofence.errors.add(latitudeError);
                    if (!geofenceData.has("longitude")) TSGeofence.errors.add(longitudeError);
                    if (!geofenceData.has("radius")) TSGeofence.errors.add(radiusError);
                    if (!geofenceData.has("identifier")) TSGeofence.errors.add(identifierError);
                    if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) TSGeofence.errors.add(transitionError);
                    // Every check of this entry runs before returning, so errors can hold several
                    // messages, e.g. both latitude and radius missing.
                    if (!TSGeofence.errors.isEmpty()) {
                        geofences = before;
                        return false;
                    }

                    // The keys exist here, but a non-numeric radius or coordinate still throws
                    // JSONException, and an IllegalArgumentException from add is caught just
                    // below.
                    TSGeofence.add(
                        geofenceData.getString("identifier"),
                        (float) geofenceData.getDouble("radius"),
                        geofenceData.getDouble("latitude"),
                        geofenceData.getDouble("longitude"),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                    );
                } catch (IllegalArgumentException e) {
                    TSLog.error("Failed to add geofence");
                    e.printStackTrace();
                    geofences = before;
                    return false;
                }
            }
            // Persisting and registering happen once, after every entry was added, so a failing
            // array neither writes preferences nor changes the registration.
            TSGeofence.persist();
            TSGeofence.startMonitoring();
        } catch (JSONException e) {
            TSLog.error("Failed to parse geofences JSON");
            e.printStackTrace();
            geofences = before;
            return false;
        }

        return true;
    }

    /**
     * Returns false for an unknown identifier without persisting. After the last fence is removed,
     * startMonitoring only unregisters and returns.
     */
    public static boolean remove(String identifier) {
        if (geofences.containsKey(identifier)) {
            TSLog.info("Remove geofence: " + identifier);
            geofences.remove(identifier);
            persist();

            if (googleApiClient.isConnected()) {
                startMonitoring();
            }
            return true;
        }
        return false;
    }

    public static void removeAll() {
        if (preferences == null) {
            return;
        }
        // stopMonitoring unregisters only when a PendingIntent exists and the client is connected.
        TSGeofence.stopMonitoring();

        geofences = new HashMap();
        persist();
        TSLog.info("Removed all geofences");

    }

    /**
     * Writes every fence through toJson as one array under "geofences", replacing the previous
     * value; apply saves in the background.
     */
    private static void persist() {
        if (preferences == null) return;

        JSONArray array = new JSONArray();
        Iterator it = geofences.entrySet().iterator();

        while (it.hasNext()) {
            TSGeofence geofence = (TSGeofence) ((Map.Entry) it.next()).getValue();
            array.put(geofence.toJson());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("geofences", array.toString());
        editor.apply();
        TSLog.info("Persisted geofences");
    }

    private static void load() {
        try {
            // Defaults to "[]", so a first run with nothing stored loads no fences.
            JSONArray geofences = new JSONArray(preferences.getString("geofences", "[]"));

            TSLog.info("Loaded " + geofences.length() + " geofences");

            for (int i = 0; i < geofences.length(); i++) {
                JSONObject geofenceData = geofences.getJSONObject(i);
                boolean notifyOnEntry = false, notifyOnExit = false, notifyOnDwell = false;
                int loiteringDelay = 0;
                if (geofenceData.has("notifyOnEntry")) {
                    notifyOnEntry = geofenceData.getBoolean("notifyOnEntry");
                }
                if (geofenceData.has("notifyOnExit")) {
                    notifyOnExit = geofenceData.getBoolean("notifyOnExit");
                }
                if (geofenceData.has("notifyOnDwell")) {
                    notifyOnDwell = geofenceData.getBoolean("notifyOnDwell");
                }
                if (geofenceData.has("loiteringDelay")) {
                    loiteringDelay = geofenceData.getInt("loiteringDelay");
                }

                // Stored fences without any notify flag get entry notification, so their mask is
                // never 0; addAllFromJson instead rejects such entries.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;
                }
                try {
                    // A missing identifier, radius or coordinate makes getString or getDouble
                    // throw JSONException, caught by the outer handler, which stops loading while
                    // fences read earlier stay.
                    TSGeofence geofence = TSGeofence.add(
                        geofenceData.getString("identifier"),
                        (float) geofenceData.getDouble("radius"),
                        geofenceData.getDouble("latitude"),
                        geofenceData.getDouble("longitude"),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                    );
                    TSGeofence.geofences.put(geofence.identifier, geofence);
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
     * Puts a newline after each message; e.g. missing latitude and radius gives "Latitude is
     * required\nRadius is required\n", and with no errors the result is an empty string.
     */
    public static String getErrorMessages() {
        String messages = "";
        Iterator iterator = TSGeofence.errors.iterator();
        while (iterator.hasNext()) {
            messages += iterator.next() + "\n";
        }
        return messages;
    }

    public static void stopMonitoring() {
        if (pendingIntent != null && googleApiClient.isConnected()) {
            TSLog.info("Stop monitoring geofences");
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
        }
    }

    public static void startMonitoring() {
        if (!googleApiClient.isConnected()) {
            return;
        }
        // Removing the previous registration first means the request always carries the full
        // current map instead of adding to it; with an empty map this removal is all that happens.
        stopMonitoring();

        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Fences the device is already inside fire an enter event on registration.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Iterator it = geofences.values().iterator();
        while (it.hasNext()) {
            TSGeofence geofence = (TSGeofence) it.next();
            builder.addGeofence(geofence.getGeofence());
        }
        GeofencingRequest request = builder.build();

        Intent intent = new Intent(service, GeofenceService.class);
        // Same intent and request code 0 each time, so FLAG_UPDATE_CURRENT yields the same
        // PendingIntent that stopMonitoring later passes to removeGeofences.
        pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent);
        TSLog.info("Start monitoring " + geofences.size() + " geofences");
    }

    /**
     * Only stores values and computes transitionTypes; nothing is validated until getGeofence
     * builds the fence.
     */
    public TSGeofence(String identifier, float radius, double latitude, double longitude,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell,
                      int loiteringDelay) {
        this.identifier     = identifier;
        this.radius         = radius;
        this.latitude       = latitude;
        this.longitude      = longitude;
        this.notifyOnEntry  = notifyOnEntry;
        this.notifyOnExit   = notifyOnExit;
        this.notifyOnDwell  = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        // e.g. notifyOnEntry and notifyOnExit true give ENTER | EXIT, and all flags false leave 0.
        transitionTypes = 0;
        if (this.notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    /**
     * Built on the first call only, so changes to the public fields afterwards don't reach the
     * cached Geofence; the region never expires.
     */
    public Geofence getGeofence() {
        if (geofence == null) {
            geofence = new Geofence.Builder()
                    .setRequestId(identifier)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitionTypes)
                    .setLoiteringDelay(loiteringDelay)
                    .build();
        }
        return geofence;
    }

    public PendingIntent getPendingIntent( BackgroundGeolocationService context ) {
        return this.pendingIntent;
    }

    /**
     * Uses the keys that load and addAllFromJson read, so a persisted fence reloads with the same
     * settings; transitionTypes is not stored and is recomputed from the flags.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("radius", this.radius);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            json.put("notifyOnEntry", this.notifyOnEntry);
            json.put("notifyOnExit", this.notifyOnExit);
            json.put("notifyOnDwell", this.notifyOnDwell);
            json.put("loiteringDelay", this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
