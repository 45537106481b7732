/*
 * Keeps the tracking configuration in process-wide static state: a fixed registry of setting names
 * with type codes, an in-memory Bundle of current values, and a SharedPreferences store holding
 * the persisted JSON config plus a few flags. init must be called with the preferences before
 * reset, load or any preference-backed accessor. load copies each registered key from the stored
 * JSON into the Bundle by its type code, and the getters read back with defaults when a key is
 * absent. It also validates a license key by comparing SHA-256 hashes.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    public static String TAG = "TSLocationManager";

    /**
     * Registry of SettingSpec entries, filled once by the static initializer; its order drives
     * load and print.
     */
    public static ArrayList settings = new ArrayList();
    /**
     * Names of settings that appeared in the stored config while the Bundle already held a value
     * for them during the last load.
     */
    public static ArrayList changed  = new ArrayList();

    private static SharedPreferences prefs;

    private static boolean disableAutoSync        = false;
    private static Integer defaultLocationTimeout = 60;
    /**
     * Current setting values keyed by setting name; JSON object and array settings are held as
     * their JSON text.
     */
    public static Bundle values;

    /**
     * License validation
     */
    private static boolean licenseChecked = false;
    private static boolean licenseValid = false;
    private static boolean warning = false;
    private static final String licenseSecretPrefix = "LICENSE_SECRET_PREFIX_PLACEHOLDER";
    private static final String licenseSecretSuffix = "LICENSE_SECRET_SUFFIX_PLACEHOLDER";
    private static final String licenseSecret = "LICENSE_SECRET_PLACEHOLDER";

    static {
        // Runs once when the class is initialized, so the registry is filled before any static
        // method of Settings runs.
        initSettings();
    }

    // Type codes: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array
    private static void initSettings() {
        values = new Bundle();
        settings.add(new SettingSpec("distanceFilter", 2));
        settings.add(new SettingSpec("desiredAccuracy", 1));
        settings.add(new SettingSpec("locationUpdateInterval", 4));
        settings.add(new SettingSpec("fastestLocationUpdateInterval", 4));
        settings.add(new SettingSpec("locationTimeout", 1));
        settings.add(new SettingSpec("activityRecognitionInterval", 4));
        settings.add(new SettingSpec("minimumActivityRecognitionConfidence", 1));
        settings.add(new SettingSpec("triggerActivities", 0));
        settings.add(new SettingSpec("stationaryRadius", 1));
        settings.add(new SettingSpec("stopTimeout", 4));
        settings.add(new SettingSpec("debug", 3));
        settings.add(new SettingSpec("stopAfterElapsedMinutes", 1));
        settings.add(new SettingSpec("stopOnTerminate", 3));
        settings.add(new SettingSpec("startOnBoot", 3));
        settings.add(new SettingSpec("forceReloadOnLocationChange", 3));
        settings.add(new SettingSpec("forceReloadOnMotionChange", 3));
        settings.add(new SettingSpec("forceReloadOnGeofence", 3));
        settings.add(new SettingSpec("forceReloadOnBoot", 3));
        settings.add(new SettingSpec("forceReloadOnHeartbeat", 3));
        settings.add(new SettingSpec("maxDaysToPersist", 1));
        settings.add(new SettingSpec("maxRecordsToPersist", 1));
        settings.add(new SettingSpec("url", 0));
        settings.add(new SettingSpec("method", 0));
        settings.add(new SettingSpec("autoSync", 3));
        settings.add(new SettingSpec("batchSync", 3));
        settings.add(new SettingSpec("params", 5));
        settings.add(new SettingSpec("headers", 5));
        settings.add(new SettingSpec("license", 0));
        settings.add(new SettingSpec("orderId", 0));
        settings.add(new SettingSpec("configureUrl", 0));
        settings.add(new SettingSpec("configureInterval", 1));
        settings.add(new SettingSpec("maxBatchSize", 1));
        settings.add(new SettingSpec("extras", 5));
        // Heartbeat
        settings.add(new SettingSpec("heartbeatInterval", 1));
        settings.add(new SettingSpec("foregroundService", 3));
        settings.add(new SettingSpec("notificationTitle", 0));
        settings.add(new SettingSpec("notificationText", 0));
        settings.add(new SettingSpec("notificationColor", 0));
        settings.add(new SettingSpec("schedule", 6));
        settings.add(new SettingSpec("deferTime", 4));
        settings.add(new SettingSpec("disableElasticity", 3));
    }

    public static void init(SharedPreferences settings) {
        prefs = settings;
    }
    public static void reset() {
        // Only the in-memory values and the stored config are cleared; the enabled,
        // scheduler_enabled and isMoving preference keys and the changed list are left as they
        // are.
        values.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config", "{}");
        editor.apply();
    }
    public static void load() {
        // values is not cleared, so a setting absent from the stored config keeps whatever it held
        // before this load.
        changed.clear();

        JSONObject config = new JSONObject();
        try {
            // A missing config key yields "{}", so the first load sets nothing and every getter
            // returns its default.
            config = new JSONObject(prefs.getString("config", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG,"- ERROR: Failed to load config from SharedPreferences");
        }

        for (int i=0; i<settings.size(); i++) {
            SettingSpec spec = (SettingSpec) settings.get(i);

            if (config.has(spec.name)) {
                // A name counts as changed whenever it already had a value, even if the new value
                // is the same; it is added before parsing, so a value that then fails to parse is
                // still listed.
                if (values.containsKey(spec.name)) {
                    changed.add(spec.name);
                }

                try {
                    switch(spec.type) {
                        case 1:
                            values.putInt(spec.name, config.getInt(spec.name));
                            break;
                        case 2:
                            values.putFloat(spec.name, (float) config.getDouble(spec.name));
                            break;
                        case 0:
                            values.putString(spec.name, config.getString(spec.name));
                            break;
                        case 3:
                            values.putBoolean(spec.name, config.getBoolean(spec.name));
                            break;
                        case 4:
                            values.putLong(spec.name, config.getLong(spec.name));
                            break;
                        case 5:
                            // Objects and arrays are stored as JSON text, so getters such as
                            // getSchedule must parse them back.
                            values.putString(spec.name, config.getJSONObject(spec.name).toString());
                            break;
                        case 6:
                            values.putString(spec.name, config.getJSONArray(spec.name).toString());
                            break;
                    }
                } catch (JSONException exception) {
                    // A value of the wrong shape, such as a string that cannot be read as a number
                    // for an int setting, skips only this setting and leaves its previous value.
                    exception.printStackTrace();
                    Log.w(TAG, "- Settings#apply failed to set '" + spec.name + "'");
                }
            }
        }
    }
    /**
     * True only for names recorded by the most recent load.
     */
    public static Boolean changed(String setting) {
        return changed.contains(setting);
    }

    public static void print() {
        TSLog.print("enabled: " + getEnabled());
        // isMoving is read from the Bundle here, while getIsMoving reads SharedPreferences.
        TSLog.print("isMoving: " + values.getBoolean("isMoving", false));
        String log = "";
        for (int i=0; i<settings.size(); i++) {
            SettingSpec spec = (SettingSpec) settings.get(i);
            // Skip private settings
            if (spec.name.equalsIgnoreCase("license") || spec.name.equalsIgnoreCase("orderId")) { continue; }

            // Missing keys print the Bundle defaults: 0, 0.0, false or null, according to type.
            switch(spec.type) {
                case 1:
                    log = (spec.name + ": " + values.getInt(spec.name));
                    break;
                case 2:
                    log = (spec.name + ": " + values.getFloat(spec.name));
                    break;
                case 0:
                    log = (spec.name + ": " + values.getString(spec.name));
                    break;
                case 3:
                    log = (spec.name + ": " + values.getBoolean(spec.name));
                    break;
                case 4:
                    log = (spec.name + ": " + values.getLong(spec.name));
                    break;
                case 5:
                    log = (spec.name + ": " + values.getString(spec.name));
                    break;
                case 6:
                    log = (spec.name + ": " + values.getString(spec.name));
                    break;
            }
            TSLog.print(log);
        }
    }

    /**
     * Returns the registry list itself, so changes made by a caller affect load and print.
     */
    public static ArrayList all() {
        return settings;
    }

    /**
     * Scales the configured distance-filter with the current speed, capped at 1000.
     */
    public static float calculateDistanceFilter(float speed) {
        float filter = getDistanceFilter();
        // Zero or negative speed, or elasticity switched off, returns the configured filter, which
        // is 0 when none is set.
        if ((speed <= 0) || getDisableElasticity()) {
            return filter;
        }

        // Only adjusted when moving.
        float roundedSpeed = (float) (((5.0f * Math.floor(speed)/5.0f) + 0.5f) / 5.0f);

        // roundedSpeed equals (floor(speed) + 0.5) / 5 because the 5.0f factors cancel. Any speed
        // below 5 therefore gives less than 1, which is raised to 1 and leaves the filter
        // unchanged. For example, speed 12.7 gives 2.5, so a filter of 10 becomes 25.
        if (roundedSpeed < 1) {
            roundedSpeed = 1;
        }
        filter = roundedSpeed * filter;
        // For example, a filter of 300 at speed 20 gives 4.1 × 300 = 1230, which is returned as
        // 1000.
        return (filter < 1000.0F) ? filter : 1000.0F;
    }

    public static Integer getDesiredAccuracy() {
        Integer value = null;
        // A missing desiredAccuracy reads as 0 and so maps to high accuracy; any value not listed,
        // such as 50, falls to balanced power.
        switch(values.getInt("desiredAccuracy", 0)) {
            case -1:
            case 0:
                value = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                value = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                value = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
            case 3000:
                value = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                value = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return value;
    }

    public static boolean getEnabled() {
        // enabled lives directly in SharedPreferences rather than in the config JSON, so reset and
        // load do not touch it.
        return prefs.getBoolean("enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enabled", enabled);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public static boolean getSchedulerEnabled() {
        return prefs.getBoolean("scheduler_enabled", false);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scheduler_enabled", enabled);
        editor.apply();
    }

    public static boolean getDisableElasticity() {
        return values.getBoolean("disableElasticity", false);
    }

    public static float getDistanceFilter() {
        return values.getFloat("distanceFilter", 0);
    }

    public static void setDistanceFilter(float distanceFilter) {
        values.putFloat("distanceFilter", distanceFilter);
    }

    public static void setDisableAutoSync(boolean disable) {
        Settings.disableAutoSync = disable;
    }

    public static boolean getDisableAutoSync() {
        return disableAutoSync;
    }

    public static boolean getAutoSync() {
        // A missing autoSync key counts as off, and setDisableAutoSync(true) overrides a true
        // setting for this process only.
        return (values.containsKey("autoSync") && values.getBoolean("autoSync", true) && !disableAutoSync);
    }

    public static boolean getBatchSync() {
        return values.containsKey("batchSync") && values.getBoolean("batchSync", false);
    }

    public static void setIsMoving(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Written to both the Bundle and SharedPreferences; getIsMoving reads the preference, so
        // the flag survives reset and process restarts.
        values.putBoolean("isMoving", value);
        editor.putBoolean("isMoving", value);
        editor.apply();
    }



    public static boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public static boolean getForegroundService() {
        return values.containsKey("foregroundService") && values.getBoolean("foregroundService", false);
    }

    public static boolean getStopOnTerminate() {
        return values.getBoolean("stopOnTerminate", false);
    }

    public static long getStopTimeout() {
        return values.getLong("stopTimeout", 0);
    }

    public static long getDeferTime() {
        return values.getLong("deferTime", 0);
    }

    public static long getLocationUpdateInterval() {
        return values.getLong("locationUpdateInterval", 1000);
    }

    public static long getFastestLocationUpdateInterval() {
        return values.getLong("fastestLocationUpdateInterval", 1000);
    }

    public static Integer getLocationTimeout() {
        return values.getInt("locationTimeout", defaultLocationTimeout);
    }

    public static Integer getStationaryRadius() {
        return values.getInt("stationaryRadius", 25);
    }

    public static boolean getStartOnBoot() {
        return values.getBoolean("startOnBoot", false);
    }

    public static boolean getForceReloadOnLocationChange() {
        return values.getBoolean("forceReloadOnLocationChange", false);
    }

    public static boolean getForceReloadOnMotionChange() {
        return values.getBoolean("forceReloadOnMotionChange", false);
    }
    public static boolean getForceReloadOnGeofence() { return values.getBoolean("forceReloadOnGeofence", false); }
    public static boolean getForceReloadOnBoot() { return values.getBoolean("forceReloadOnBoot", false); }
    public static boolean getForceReloadOnHeartbeat() {
        return values.getBoolean("forceReloadOnHeartbeat", false);
    }

    public static Integer getHeartbeatInterval() {
        return values.getInt("heartbeatInterval", -1);
    }

    private static String getLicense() {
        // Returns null rather than the Bundle default when unset, which validateLicense treats
        // like an empty license.
        return (values.containsKey("license")) ? values.getString("license") : null;
    }

    private static String getOrderId() {
        return (values.containsKey("orderId")) ? values.getString("orderId") : null;
    }

    public static JSONArray getGeofences() {
        JSONArray geofences = new JSONArray();
        try {
            // geofences is not a registered setting, so load never fills it; with no entry, the
            // "[]" default gives an empty array, as does text that fails to parse.
            geofences = new JSONArray(values.getString("geofences", "[]"));
        } catch (JSONException e) {
            TSLog.error("Failed to decode geofences from Settings");
            e.printStackTrace();
        }
        return geofences;
    }

    public static JSONArray getSchedule() {
        JSONArray schedule = new JSONArray();
        // An unset schedule and one that fails to parse both give an empty array.
        if (values.containsKey("schedule")) {
            try {
                schedule = new JSONArray(values.getString("schedule"));
            } catch (JSONException e) {
                TSLog.error("Failed to decode schedule");
                e.printStackTrace();
            }
        }
        return schedule;
    }

    public static boolean getDebug() { return values.getBoolean("debug", false); }

    public static Integer getMaxRecordsToPersist() { return values.getInt("maxRecordsToPersist", -1); }

    /**
     * License Validation
     */
    public static boolean activityIsLoaded(String packageName) {
        return validateLicense(packageName);
    }
    public static boolean isValid() {
        // Both flags are needed: licenseValid is only ever set to true, and licenseChecked stays
        // false when validation returned before markChecked.
        return licenseChecked && licenseValid;
    }
    public static boolean hasWarning() {
        // Set once the package-name check fails and an orderId is present; nothing in this class
        // clears it.
        return warning;
    }
    private static void markChecked() {
        licenseChecked = true;
    }

    private static boolean validateLicense(String packageName) {
        String license = Settings.getLicense();
        String orderId = Settings.getOrderId();

        // Returning here, or when SHA-256 is unavailable, leaves the license unchecked, so isValid
        // stays false.
        if ((license == null) || (license.isEmpty())) { return false; }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            TSLog.error("License validation error:" + ex);
            return false;
        }
        markChecked();

        try {
            // Create hash of the application package
            byte[] bytes = digest.digest ((packageName + ":" + licenseSecret).getBytes("UTF-8"));

            // Renders the 32-byte digest as 64 uppercase hex digits, zero-padded so leading zero
            // bytes are kept, then compares ignoring case.
            String x = String.format("%0" + (bytes.length*2) + 'X', new BigInteger(1, bytes));
            if (x.equalsIgnoreCase(license)) {
                Settings.licenseValid = true;
                return true;
            }

            // Now try with Order ID
            if ((orderId == null) || orderId.isEmpty()) { return false; }
            warning = true;
            // digest() resets the MessageDigest after each call, so the same instance is reused
            // for the second and third hashes.
            bytes = digest.digest ((packageName + ":" + orderId + licenseSecretSuffix).getBytes("UTF-8"));

            x = String.format("%0" + (bytes.length*2) + 'X', new BigInteger(1, bytes));
            if (x.equalsIgnoreCase(license)) {
                Settings.licenseValid = true;
                return true;
            }

            // Try with "trial" key
            bytes = digest.digest ((licenseSecretPrefix + ":" + orderId + licenseSecretSuffix).getBytes("UTF-8"));

            // This hash leaves out the package name and uses licenseSecretPrefix in its place, so
            // a match does not depend on which package is running.
            x = String.format("%0" + (bytes.length*2) + 'X', new BigInteger(1, bytes));
            if (x.equalsIgnoreCase(license)) {
                Settings.licenseValid = true;
                return true;
            }

        } catch (UnsupportedEncodingException ex) {
            TSLog.error("License validation error: " + ex);
            return false;
        }
        return false;
    }

}
