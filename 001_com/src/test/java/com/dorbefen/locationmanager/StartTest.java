/*
 * Drives BackgroundGeolocationService through HostTest's helpers and checks the start command's
 * replies on the bus. Without a licence, start must send a failed reply and the service must stop
 * itself. With a licence, it must send exactly one successful start reply, ask the device for a
 * location and leave an empty store. Removing the Play services package must bring a connect
 * error.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;

/** Start and the licence gate. */
public class StartTest extends HostTest {

    @Test
    public void startWithoutLicenceIsRefusedAndStops() {
        BackgroundGeolocationService service = start(null);
        Bundle reply = reply("start");
        assertFalse(reply.getBoolean("success"));
        assertEquals("BackgroundGeolocation: INVALID LICENSE", reply.getString("message"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startBehindTheGateConnectsAndRepliesOnce() {
        licensed();
        start(null);
        post("start");
        // start(null) and the later post("start") both ask to start. Only Bundles named start that
        // carry a response key are counted here, exactly one must appear, and it must be
        // successful.
        int starts = 0;
        for (Object event : events) {
            if (event instanceof Bundle && "start".equals(((Bundle) event).getString("name")) && ((Bundle) event).containsKey("response")) {
                starts++;
                assertTrue(((Bundle) event).getBoolean("success"));
            }
        }
        assertEquals(1, starts);
        // the motion-change one-shot is asked of the device, and the store is open
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        assertEquals(0, stored());
        assertNull(reply("googlePlayServiceConnectError"));
    }

    @Test
    public void startWithoutPlayServicesReportsTheError() {
        licensed();
        // Removing the package from the shadow package manager makes the connect attempt fail, and
        // the error Bundle must carry errorCode 1.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        start(null);
        boolean found = false;
        for (Object event : events) {
            if (event instanceof Bundle && "googlePlayServiceConnectError".equals(((Bundle) event).getString("name"))) {
                assertEquals(1, ((Bundle) event).getInt("errorCode"));
                found = true;
            }
        }
        assertTrue(found);
    }
}
