/*
 * Runs the geofence commands over the bus and reads the stored list back with getGeofences. The
 * @Before method only licenses and enables, so each test calls start itself. This lets a test
 * write geofences into preferences before the service comes up. The checks cover adding one or
 * many, removing, the validation messages and the reload of saved geofences.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** Geofence commands (002_locationmanager reruns this class against its TSGeofence). */
public class TSGeofenceTest extends HostTest {

    @Before
    public void running() {
        licensed();
        enabled();
    }

    /**
     * Each call posts getGeofences and parses the reply's data string as a JSON array.
     */
    private JSONArray geofences() throws Exception {
        post("getGeofences");
        return new JSONArray(reply("getGeofences").getString("data"));
    }

    @Test
    public void addGetAndRemoveGeofences() throws Exception {
        start(null);
        post("addGeofence", "identifier", "home", "radius", 100f, "latitude", 45.5, "longitude", -73.5, "notifyOnEntry", true);
        assertTrue(reply("addGeofence").getBoolean("success"));
        // Once a geofence is added, TSGeofence.pendingIntent must be set.
        assertNotNull(TSGeofence.pendingIntent);
        assertEquals(100, geofences().getJSONObject(0).getInt("radius"));
        post("addGeofences", "geofences", "[{\"identifier\":\"work\",\"latitude\":45.6,\"longitude\":-73.6,\"radius\":200,\"notifyOnExit\":true}]");
        assertTrue(reply("addGeofences").getBoolean("success"));
        assertEquals(2, geofences().length());
        post("removeGeofence", "identifier", "home");
        assertEquals("work", geofences().getJSONObject(0).getString("identifier"));
        post("removeGeofences");
        assertEquals(0, geofences().length());
    }

    @Test
    public void addGeofencesValidation() throws Exception {
        start(null);
        post("addGeofences", "geofences", "[{\"identifier\":\"a\",\"radius\":100,\"notifyOnEntry\":true}]");
        assertFalse(reply("addGeofences").getBoolean("success"));
        // Each missing field adds its own line ending in a newline, so both messages come back
        // joined.
        assertEquals("Latitude is required\nLongitude is required\n", reply("addGeofences").getString("error"));
        post("addGeofences", "geofences", "[{\"identifier\":\"a\",\"latitude\":1,\"longitude\":2,\"radius\":100}]");
        // With coordinates present but no notifyOn flag, the transition-type line is the only
        // error.
        assertEquals("A transition-type is required\n", reply("addGeofences").getString("error"));
        post("addGeofences", "geofences", "[{\"identifier\":\"a\",\"latitude\":1,\"longitude\":2,\"radius\":0,\"notifyOnEntry\":true}]");
        // Radius 0 with a transition set still leaves the stored list empty.
        assertEquals(0, geofences().length());
    }

    @Test
    public void storedGeofencesAreReloadedAndRegisteredAtStart() throws Exception {
        // The pole entry has latitude 95, outside -90 to 90. After work is added only two
        // geofences are listed, so the pole entry is not kept on reload.
        prefs.edit().putString("geofences", "[{\"identifier\":\"home\",\"latitude\":45.5,\"longitude\":-73.5,\"radius\":100},"
                + "{\"identifier\":\"pole\",\"latitude\":95,\"longitude\":0,\"radius\":100}]").commit();
        start(null);
        assertNotNull(TSGeofence.pendingIntent);
        post("addGeofence", "identifier", "work", "radius", 50f, "latitude", 45.6, "longitude", -73.6, "notifyOnDwell", true, "loiteringDelay", 30000);
        JSONArray stored = geofences();
        assertEquals(2, stored.length());
        for (int i = 0; i < 2; i++) {
            if (stored.getJSONObject(i).getString("identifier").equals("home")) {
                // home was saved without any transition flag, yet it must come back with
                // notifyOnEntry true.
                assertTrue(stored.getJSONObject(i).getBoolean("notifyOnEntry"));
            } else {
                assertEquals(30000, stored.getJSONObject(i).getInt("loiteringDelay"));
            }
        }
    }
}
