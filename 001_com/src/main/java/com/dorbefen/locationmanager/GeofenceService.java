/*
 * Receives geofence transition intents from Google Play services, tags the triggering location
 * with an action name and the current battery state, and republishes the event on the default
 * EventBus. Each intent is handled on the IntentService worker thread. Errors are only logged, and
 * only enter, exit and dwell transitions reach the bus.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {

    private static final String LOG_TAG = "TSLocationManager";

    public GeofenceService() {
        super("com.dorbefen.locationmanager.GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.i(LOG_TAG, "- GeofenceService#onHandleIntent: " + geofencingEvent);

        if (geofencingEvent.hasError()) {
            Log.e(LOG_TAG, "- Geofencing error" + geofencingEvent.getErrorCode());
        } else {
            Location location = geofencingEvent.getTriggeringLocation();
            // getExtras may return null for a location with no extras, so a fresh Bundle is
            // created before any keys are added.
            Bundle extras = location.getExtras();

            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("action", "onGeofence");

            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything, so there is nothing to unregister.
            Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Fraction of full charge; for example, level 45 of scale 100 gives 0.45.
            float batteryPct = level / (float) scale;

            extras.putFloat("battery_level", batteryPct);

            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean("is_charging", isCharging);
            location.setExtras(extras);

            int transitionType = geofencingEvent.getGeofenceTransition();
            if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                    (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) ||
                    (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL)) {

                EventBus.getDefault().post(geofencingEvent);
            }
        }
    }
}
