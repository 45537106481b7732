/*
 * Robolectric tests that hand GeofenceService the transition intents a device would send, then
 * check the bus, the location store and any launched activity. Before each test the licence checks
 * are stubbed to pass and tracking is switched on. Each test then starts the main service with no
 * command before sending the transition. Stored rows are read back through a second
 * SqliteLocationDatabase on the same shared helper.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Geofence events (002_locationmanager reruns this class against its GeofenceService). */
public class GeofenceServiceTest extends HostTest {

    @Before
    public void running() {
        licensed();
        enabled();
    }

    /** The device reports a transition of the geofence "home". */
    private void transition(Intent event) {
        // These are the same extras RulesTest feeds to GeofencingEvent.fromIntent. The location
        // reads 45.5, -73.5 with 10 m accuracy and no speed.
        app.startService(event.setClass(app, GeofenceService.class)
                .putExtra("geofence_ids", new String[] {"home"})
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location(45.5, -73.5, 10, 0)));
        // Under Robolectric startService only queues the intent, and runStarted is what makes
        // onHandleIntent run.
        runStarted(GeofenceService.class);
    }

    @Test
    public void transitionIsStoredWithItsGeofence() throws Exception {
        start(null);
        // Counting first means rows written while the service started don't affect the result.
        int before = stored();
        transition(new Intent().putExtra("transition", Geofence.GEOFENCE_TRANSITION_DWELL));
        assertEquals(1, count(GeofencingEvent.class));
        assertEquals(before + 1, stored());
        // getAll is in id order, so the new row sits at index before.
        JSONObject json = new com.dorbefen.locationmanager.data.sqlite.SqliteLocationDatabase(app).getAll().get(before).json;
        assertEquals("geofence", json.getString("event"));
        assertEquals("home", json.getJSONObject("geofence").getString("identifier"));
        assertEquals("DWELL", json.getJSONObject("geofence").getString("action"));
        // 0.45 comes from the sticky battery broadcast in setUpHost: level 45 on a scale of 100.
        assertEquals(0.45, json.getJSONObject("battery").getDouble("level"), 0.001);
    }

    @Test
    public void otherTransitionsAndErrorsAreDropped() {
        start(null);
        int before = stored();
        // Transition 8 and an ENTER that carries error_code 1000 are both expected to leave no
        // trace.
        transition(new Intent().putExtra("transition", 8));
        transition(new Intent().putExtra("transition", Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("error_code", 1000));
        assertEquals(0, count(GeofencingEvent.class));
        assertEquals(before, stored());
    }

    @Test
    public void forceReloadOnGeofenceLaunchesTheHostApp() throws Exception {
        hostAppLauncher();
        config("{\"forceReloadOnGeofence\":true}");
        start(null);
        transition(new Intent().putExtra("transition", Geofence.GEOFENCE_TRANSITION_EXIT));
        Intent launch = shadowOf(app).getNextStartedActivity();
        // The launch carries the event code and the geofencing event as a JSON string.
        assertEquals(BackgroundGeolocationService.FORCE_RELOAD_GEOLOCATION, launch.getIntExtra("eventCode", 0));
        JSONObject event = new JSONObject(launch.getStringExtra("geofencingEvent"));
        assertEquals("EXIT", event.getString("action"));
        assertEquals("home", event.getString("identifier"));
        // A second null proves exactly one launch happened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
