/*
 * Handles batched location updates from Google Play services. It decorates every location in the
 * batch with the request context carried in the intent action, the battery state and a fresh UUID,
 * then posts the whole LocationResult once on the default EventBus. Intents without a location
 * result are ignored.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends IntentService {
    private static final String logTag = "TSLocationManager";

    private static final float maxDistanceFilter = 1000;

    public LocationService() {
        super("com.dorbefen.locationmanager.LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            // The action string is expected to hold JSON; if it is null or fails to parse,
            // jsonAction stays empty and no context keys are added.
            String action = intent.getAction();
            JSONObject jsonAction = new JSONObject();
            if (action != null) {
                try {
                    jsonAction = new JSONObject(action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Battery state is read once per intent and shared by every location in the batch.
            Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float batteryPct = level / (float) scale;

            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            TSLog.header("LocationService");
            LocationResult result = LocationResult.extractResult(intent);
            for (Location l : result.getLocations()) {
                Bundle extras = l.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                // The three keys share one try, so a JSONException on an earlier key, such as a
                // non-boolean isMoving, skips the keys after it for this location.
                try {
                    if (jsonAction.has("action")) { extras.putString("action", jsonAction.getString("action")); }
                    if (jsonAction.has("isMoving"))      { extras.putBoolean("isMoving", jsonAction.getBoolean("isMoving")); }
                    if (jsonAction.has("options"))       { extras.putString("options", jsonAction.getString("options")); }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                extras.putFloat("battery_level", batteryPct);
                extras.putBoolean("is_charging", isCharging);
                // Each location gets its own random UUID, even within one batch.
                extras.putString("uuid", UUID.randomUUID().toString());

                l.setExtras(extras);
                TSLog.print(l.toString());
            }
            EventBus.getDefault().post(result);
        }
    }
}
