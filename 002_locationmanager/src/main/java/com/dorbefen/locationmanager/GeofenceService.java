/*
 * Turns each geofence intent into a GeofencingEvent and posts it on the default EventBus for
 * enter, exit or dwell transitions, after writing an action tag, battery level and charging state
 * into the triggering location's extras. Errors are only logged. As an IntentService, it handles
 * intents one at a time on a worker thread.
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
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		Log.i(LOG_TAG, "- GeofenceService#onHandleIntent: " + event);
		if (event.hasError()) {
			Log.e(LOG_TAG, "- Geofencing error" + event.getErrorCode());
		} else {
			Location loc = event.getTriggeringLocation();
			Bundle extras = loc.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putString("action", "onGeofence");
			
			// Add current battery info
			Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Level is divided by scale to give a fraction, e.g. level 45 with scale 100 stores
			// 0.45.
			extras.putFloat("battery_level", batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			extras.putBoolean("is_charging", isCharging);
			// Needed when a fresh Bundle was created above, since it is not yet attached to the
			// location.
			loc.setExtras(extras);

			int transitionType = event.getGeofenceTransition();
			// Any other transition value is not posted.
			switch(transitionType) {
				case Geofence.GEOFENCE_TRANSITION_ENTER:
				case Geofence.GEOFENCE_TRANSITION_EXIT:
				case Geofence.GEOFENCE_TRANSITION_DWELL:
					EventBus.getDefault().post(event);
			}			
		}
	}
}
