/*
 * Calls static Settings methods and BackgroundGeolocationService JSON helpers directly, without
 * starting a service. Each test binds Settings to the test prefs first. A test that needs a config
 * writes it with config and then calls Settings.load to read it in.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The JSON of a location and the Settings rules. */
public class RulesTest extends HostTest {

    @Before
    public void loadSettings() {
        // Needed before each test because setUpHost empties Settings.values.
        Settings.init(prefs);
    }

    @Test
    public void locationToJson() throws Exception {
        // The config extras {a:1,b:2} combine with the location's options extras {b:3} into
        // {"a":1,"b":3}: the options win key by key.
        config("{\"extras\":{\"a\":1,\"b\":2}}");
        Settings.load();
        Location location = location(45.5, -73.5, 10, 3);
        // A time of 0 gives the UTC epoch timestamp expected below.
        location.setTime(0);
        Bundle extras = new Bundle();
        extras.putBoolean("isMoving", true);
        // The action onMotionChange is expected to become the event "motionchange".
        extras.putString("action", "onMotionChange");
        extras.putFloat("odometer", 12.5f);
        extras.putString("options", "{\"extras\":{\"b\":3}}");
        extras.putBoolean("is_charging", true);
        extras.putFloat("battery_level", 0.45f);
        location.setExtras(extras);

        JSONObject json = BackgroundGeolocationService.locationToJson(location, new DetectedActivity(DetectedActivity.WALKING, 90));
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(3.0, json.getJSONObject("coords").getDouble("speed"), 0);
        assertEquals("walking", json.getJSONObject("activity").getString("type"));
        assertEquals(90, json.getJSONObject("activity").getInt("confidence"));
        assertEquals(0.45, json.getJSONObject("battery").getDouble("level"), 0.001);
        assertTrue(json.getJSONObject("battery").getBoolean("is_charging"));
        assertEquals(12.5, json.getDouble("odometer"), 0);
        assertEquals("{\"a\":1,\"b\":3}", json.getJSONObject("extras").toString());
        assertEquals("motionchange", json.getString("event"));
        assertTrue(json.getBoolean("is_moving"));
        // 36 is the length of the 8-4-4-4-12 UUID text form.
        assertEquals(36, json.getString("uuid").length());
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("timestamp"));

        // Adding geofence extras switches the event to "geofence". With a null activity, no
        // activity key is written.
        extras.putString("geofence_identifier", "home");
        extras.putString("geofence_action", "ENTER");
        location.setExtras(extras);
        json = BackgroundGeolocationService.locationToJson(location, null);
        assertEquals("geofence", json.getString("event"));
        assertEquals("home", json.getJSONObject("geofence").getString("identifier"));
        assertFalse(json.has("activity"));
    }

    @Test
    public void geofencingEventToJsonAndActivityNames() throws Exception {
        Intent intent = new Intent().putExtra("transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("geofence_ids", new String[] {"work", "home"})
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location(1, 2, 5, 0));
        JSONObject json = BackgroundGeolocationService.geofencingEventToJson(GeofencingEvent.fromIntent(intent), null);
        // Of the two ids, the first one ("work") becomes the identifier.
        assertEquals("work", json.getString("identifier"));
        assertEquals("EXIT", json.getString("action"));
        assertEquals(1.0, json.getJSONObject("location").getJSONObject("coords").getDouble("latitude"), 0);
        // Here geofencingEventToJson names transition 8 "DWELL".
        intent.putExtra("transition", 8);
        assertEquals("DWELL", BackgroundGeolocationService.geofencingEventToJson(GeofencingEvent.fromIntent(intent), null).getString("action"));

        assertEquals("in_vehicle", BackgroundGeolocationService.getActivityName(DetectedActivity.IN_VEHICLE));
        assertEquals("still", BackgroundGeolocationService.getActivityName(DetectedActivity.STILL));
        // Activity codes it doesn't know map to "unknown".
        assertEquals("unknown", BackgroundGeolocationService.getActivityName(42));
    }

    @Test
    public void distanceFilterElasticity() {
        // With a base of 10, speeds 0 and 3 keep the filter at 10, speed 12.7 gives 25 and speed
        // 1000 gives 1000.
        Settings.setDistanceFilter(10);
        assertEquals(10f, Settings.calculateDistanceFilter(0), 0);
        assertEquals(10f, Settings.calculateDistanceFilter(3), 0);
        assertEquals(25f, Settings.calculateDistanceFilter(12.7f), 0);
        assertEquals(1000f, Settings.calculateDistanceFilter(1000), 0);
        // With disableElasticity the base filter is returned at any speed.
        config("{\"disableElasticity\":true}");
        Settings.load();
        assertEquals(10f, Settings.calculateDistanceFilter(12.7f), 0);
    }

    @Test
    public void desiredAccuracyMapping() {
        // Pairs of desiredAccuracy and expected priority: 0 and -1 give high, 10 gives balanced,
        // 100 gives low, and 1000 and 3000 give no power. 7, which is not one of those values,
        // also expects balanced.
        int[][] mapping = {
            {0, LocationRequest.PRIORITY_HIGH_ACCURACY}, {-1, LocationRequest.PRIORITY_HIGH_ACCURACY},
            {10, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY}, {100, LocationRequest.PRIORITY_LOW_POWER},
            {1000, LocationRequest.PRIORITY_NO_POWER}, {3000, LocationRequest.PRIORITY_NO_POWER},
            {7, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY}};
        for (int[] pair : mapping) {
            Settings.values.putInt("desiredAccuracy", pair[0]);
            assertEquals(pair[1], (int) Settings.getDesiredAccuracy());
        }
    }

    @Test
    public void loadChangedAndReset() {
        // The float is kept as 12.5, the params object is stored as its JSON string, and the
        // unknown key is dropped.
        config("{\"distanceFilter\":12.5,\"url\":\"http://127.0.0.1/\",\"params\":{\"a\":1},\"unknown\":1}");
        Settings.load();
        assertEquals(12.5f, Settings.getDistanceFilter(), 0);
        assertEquals("{\"a\":1}", Settings.values.getString("params"));
        assertFalse(Settings.values.containsKey("unknown"));
        // changed is false after the first load. It turns true once a load brings a different url.
        // A key missing from the later config keeps its old value and does not count as changed.
        assertFalse(Settings.changed("url"));
        config("{\"url\":\"http://127.0.0.1/other\"}");
        Settings.load();
        assertTrue(Settings.changed("url"));
        assertFalse(Settings.changed("distanceFilter"));
        assertEquals(12.5f, Settings.getDistanceFilter(), 0);
        // reset empties the values and writes "{}" as the config, but the moving flag survives.
        Settings.setIsMoving(true);
        Settings.reset();
        assertTrue(Settings.values.isEmpty());
        assertEquals("{}", prefs.getString("config", null));
        assertTrue(Settings.getIsMoving());
    }

    @Test
    public void autoSyncSwitches() {
        // autoSync is off by default. setDisableAutoSync overrides it in both directions without
        // editing the config.
        assertFalse(Settings.getAutoSync());
        config("{\"autoSync\":true,\"batchSync\":true}");
        Settings.load();
        assertTrue(Settings.getAutoSync());
        assertTrue(Settings.getBatchSync());
        Settings.setDisableAutoSync(true);
        assertFalse(Settings.getAutoSync());
        Settings.setDisableAutoSync(false);
        assertTrue(Settings.getAutoSync());
    }
}
