/*
 * Drives BackgroundGeolocationService as the host app and the device would. Commands are posted on
 * the bus, fixes are handed in with deliver, and activity results go through
 * ActivityRecognitionService. Most tests begin with tracking, which starts the service behind the
 * licence and hands it its first stationary fix. moving and idle then set the pace and let time
 * pass. The checks read Settings, the GPS requests held by the shadow location manager, the bus
 * events and whether the service stopped itself.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

/** The service as the host app and the device drive it. */
public class TrackingTest extends HostTest {

    /** Started behind the gate, with its stationary location acquired. */
    private BackgroundGeolocationService tracking(String config) {
        licensed();
        config(config);
        enabled();
        BackgroundGeolocationService service = start(null);
        deliver(location(45.5, -73.5, 10, 0));
        return service;
    }

    private void activity(int type, int confidence) {
        activity(type, confidence, System.currentTimeMillis());
    }

    private void activity(int type, int confidence, long time) {
        // The result rides in the activity_result extra with its own time, which the
        // elapsed-minutes test sets into the future. runStarted then runs the started service so
        // the result is handled before the assertions.
        app.startService(new Intent(app, ActivityRecognitionService.class)
                .putExtra("activity_result", new ActivityRecognitionResult(new DetectedActivity(type, confidence), time, android.os.SystemClock.elapsedRealtime())));
        runStarted(ActivityRecognitionService.class);
    }

    private android.location.LocationRequest continuousRequest() {
        // Only the first GPS request is read, and tests call this only after moving, once
        // continuous updates are on.
        return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
    }

    @Test
    public void setConfigReloadsAndUpdatesTheRunningRequest() {
        tracking("{\"distanceFilter\":10}");
        moving();
        config("{\"distanceFilter\":50}");
        // setConfig on a running, moving service must update the live continuous request, not only
        // Settings.
        post("setConfig");
        assertNotNull(reply("setConfig"));
        assertEquals(50f, Settings.getDistanceFilter(), 0);
        assertEquals(50f, continuousRequest().getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void locationsAreStoredAndPostedWithTheirExtras() {
        tracking("{\"distanceFilter\":10}");
        Location stationary = (Location) events.stream().filter(e -> e instanceof Location).findFirst().get();
        // The stationary fix carries battery, charging, uuid and action extras. battery_level is a
        // float, so it is compared within 0.001.
        assertEquals(0.45f, stationary.getExtras().getFloat("battery_level"), 0.001);
        assertTrue(stationary.getExtras().getBoolean("is_charging"));
        assertNotNull(stationary.getExtras().getString("uuid"));
        assertEquals("onMotionChange", stationary.getExtras().getString("action"));
        // While stationary, no continuous GPS request exists yet.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        moving();
        // moving: continuous updates on; the speed rescales the distance filter (12.7 m/s: x2.5)
        idle(2);
        deliver(location(45.502, -73.5, 10, 12.7f));
        // From distanceFilter 10, the factor gives 10 × 2.5 = 25 m.
        assertEquals(25f, continuousRequest().getMinUpdateDistanceMeters(), 0);
        // This fix is the third stored record.
        assertEquals(3, stored());
        // the same spot again is dropped
        idle(2);
        deliver(location(45.502, -73.5, 10, 12.7f));
        // The repeat at the same coordinates adds neither a record nor a bus event.
        assertEquals(3, stored());
        assertEquals(3, count(Location.class));
    }

    @Test
    public void aContinuousFixBeforeTheFirstMotionChangeIsProcessed() throws Exception {
        licensed();
        // isMoving is saved as true before start, so the service comes up moving without any
        // motion-change fix having been delivered.
        prefs.edit().putBoolean("isMoving", true).commit();
        config("{}");
        enabled();
        start(null);
        post("setConfig");
        // the device answers the continuous request alone
        locationRequest("start").send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location(45.5, -73.5, 10, 5)));
        runStarted(LocationService.class);
        assertEquals(1, count(Location.class));
    }

    @Test
    public void activityRecognitionSwitchesPace() {
        tracking("{\"stopTimeout\":1}");
        // Confidence 79 leaves the service stationary and 90 switches it to moving, so the
        // threshold lies between them. The switch also asks for a motion-change fix.
        activity(DetectedActivity.WALKING, 79);
        assertFalse(Settings.getIsMoving());
        activity(DetectedActivity.WALKING, 90);
        assertTrue(Settings.getIsMoving());
        assertTrue(requested("onMotionChange"));
        idle(2);
        deliver(location(45.501, -73.5, 10, 0));
        // still: the stop-timer runs stopTimeout minutes, then stationary
        activity(DetectedActivity.STILL, 100);
        // stopTimeout 1 is one minute, so the service is still moving here and idle(61) goes just
        // past the minute.
        assertTrue(Settings.getIsMoving());
        idle(61);
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void withoutStopTimeoutANonTriggerActivityStopsAtOnce() {
        tracking("{}");
        moving();
        activity(DetectedActivity.STILL, 100);
        // Without stopTimeout, the STILL result makes the service stationary at once.
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void stopTimerIsCancelledByAMovePastTheStationaryRadius() {
        tracking("{\"stopTimeout\":1}");
        moving();
        // 45.501 to 45.51 is 0.009 degree of latitude, about 1000 m. The later fix is that far
        // from the last known location, so the service must still be moving after idle(61).
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.501, -73.5, 10, 0));
        activity(DetectedActivity.STILL, 100);
        idle(2);
        deliver(location(45.51, -73.5, 10, 5));
        idle(61);
        assertTrue(Settings.getIsMoving());
    }

    @Test
    public void locationServicesOffReportOneErrorAndStopAfterElapsedMinutes() {
        BackgroundGeolocationService service = tracking("{\"stopAfterElapsedMinutes\":1}");
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity(DetectedActivity.STILL, 100);
        // Two results with the provider off must post only one locationError.
        activity(DetectedActivity.STILL, 100);
        assertEquals(1L, events.stream().filter(e -> e instanceof Bundle && "locationError".equals(((Bundle) e).getString("name"))).count());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // a result taken past the deadline
        activity(DetectedActivity.STILL, 100, System.currentTimeMillis() + 61000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopOnTerminateStopsWhenTheAppHasNoTask() {
        BackgroundGeolocationService service = tracking("{\"stopOnTerminate\":true}");
        // With stopOnTerminate set, a STILL result must stop the service, the app having no task
        // under Robolectric.
        activity(DetectedActivity.STILL, 100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void changePaceRepliesAndFailsWithProvidersOff() {
        tracking("{}");
        post("changePace", "isMoving", true);
        assertTrue(reply("changePace").getBoolean("success"));
        assertTrue(reply("changePace").getBoolean("isMoving"));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        post("changePace", "isMoving", false);
        assertFalse(reply("changePace").getBoolean("success"));
        // With GPS off, the changePace reply fails with code 1, and a separate locationError with
        // code 1 is posted.
        assertEquals(1, reply("changePace").getInt("code"));
        assertEquals(1, reply("locationError").getInt("code"));
    }

    @Test
    public void getCurrentPositionDeliversWithItsOptions() throws Exception {
        tracking("{}");
        post("getCurrentPosition", "options", "{\"persist\":false,\"extras\":{\"trip\":7}}");
        assertTrue(requested("getCurrentPosition"));
        idle(2);
        deliver(location(45.6, -73.5, 5, 0));
        // The last bus event is the delivered fix, and its extras must carry trip 7 from the
        // options.
        Location current = (Location) events.get(events.size() - 1);
        JSONObject json = BackgroundGeolocationService.locationToJson(current, null);
        assertEquals(7, json.getJSONObject("extras").getInt("trip"));
        // Only one record is stored, the stationary fix, so with persist false the current
        // position stays out of the store.
        assertEquals(1, stored());
        // a cached fix within maximumAge is posted again at once
        post("getCurrentPosition", "options", "{\"maximumAge\":60000}");
        // Three Location events: the stationary fix, the fix above and the cached one posted
        // again.
        assertEquals(3, count(Location.class));
        // no fix in time
        post("getCurrentPosition", "options", "{\"timeout\":5}");
        idle(6);
        // idle(6) outlasts timeout 5, so the reply carries code 408.
        assertEquals(408, reply("getCurrentPosition").getInt("code"));
        assertEquals("Timeout", reply("getCurrentPosition").getString("message"));
    }

    @Test
    public void getCurrentPositionStartCommandTakesOneFixAndStops() {
        licensed();
        // A getCurrentPosition start command sends no start reply, takes one fix without storing
        // it, and then the service stops.
        Intent intent = new Intent(app, BackgroundGeolocationService.class)
                .putExtra("command", "getCurrentPosition").putExtra("options", "{\"timeout\":30}");
        BackgroundGeolocationService service = startWith(intent);
        assertNull(reply("start"));
        deliver(location(45.6, -73.5, 5, 0));
        assertEquals(1, count(Location.class));
        assertEquals(0, stored());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void heartbeatWhileStationary() {
        tracking("{\"heartbeatInterval\":60}");
        // With heartbeatInterval 60, idle(61) reaches a heartbeat while stationary, and its
        // location string must hold the last known latitude.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.5, -73.5, 10, 0));
        idle(61);
        Bundle heartbeat = reply("heartbeat");
        assertTrue(heartbeat.getString("location").contains("45.5"));
    }

    @Test
    public void stopAndDestroyReleaseEverything() {
        BackgroundGeolocationService service = tracking("{}");
        moving();
        post("stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // stop leaves the service stationary and stopped. onDestroy must then unregister it from
        // the bus and remove the GPS request.
        assertFalse(Settings.getIsMoving());
        service.onDestroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aTimeoutArmedAtStopNeverFires() {
        BackgroundGeolocationService service = tracking("{}");
        moving();
        // stationary: its one-shot's timeout is armed when the stop comes
        activity(DetectedActivity.STILL, 100);
        post("stop");
        service.onDestroy();
        // stop and onDestroy come before that timeout could elapse, so idle(61) must bring no
        // getCurrentPosition timeout reply.
        idle(61);
        assertNull(reply("getCurrentPosition"));
    }

    @Test
    public void scheduleCommand() {
        BackgroundGeolocationService service = tracking("{}");
        post("schedule", "enabled", true);
        // Enabling the schedule keeps the service running, while disabling it stops the service.
        assertTrue(reply("schedule").getBoolean("enabled"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        post("schedule", "enabled", false);
        assertFalse(reply("schedule").getBoolean("enabled"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playSound() {
        tracking("{}");
        post("playSound", "soundId", 24);
        // The tone played must have the type given as soundId.
        assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void foregroundServiceShowsItsNotification() throws Exception {
        // The launcher and the application label are set before tracking, since the notification
        // is read straight after the service starts.
        hostAppLauncher();
        app.getApplicationInfo().labelRes = android.R.string.untitled;
        BackgroundGeolocationService service = tracking("{\"foregroundService\":true,\"notificationTitle\":\"Trip\",\"notificationText\":\"Tracking\",\"notificationColor\":\"#FF0000\"}");
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trip", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Tracking", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        // "#FF0000" becomes the ARGB int 0xFFFF0000, with full alpha, and the notification must be
        // ongoing.
        assertEquals(0xFFFF0000, notification.color);
        assertTrue((notification.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void forcedReloadLaunchesTheHostApp() throws Exception {
        hostAppLauncher();
        tracking("{\"forceReloadOnLocationChange\":true}");
        // With forceReloadOnLocationChange, the first fix launches the host app's activity with
        // forceReload, the event code and the location JSON.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertTrue(launch.getBooleanExtra("forceReload", false));
        assertEquals(BackgroundGeolocationService.FORCE_RELOAD_LOCATION_CHANGE, launch.getIntExtra("eventCode", 0));
        assertTrue(launch.getStringExtra("location").contains("coords"));
    }

    @Test
    public void startOnBootRequestsMotionChangeAndHoldsReloadBack() throws Exception {
        hostAppLauncher();
        licensed();
        prefs.edit().putBoolean("isMoving", true).commit();
        config("{\"forceReloadOnLocationChange\":true}");
        // A boot start with isMoving saved asks for a motion-change fix. After the fix arrives,
        // the service must stay moving with its continuous request. No activity may be launched,
        // despite forceReloadOnLocationChange.
        start(BackgroundGeolocationService.ACTION_START_ON_BOOT);
        assertTrue(requested("onMotionChange"));
        deliver(location(45.5, -73.5, 10, 0));
        assertTrue(Settings.getIsMoving());
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
