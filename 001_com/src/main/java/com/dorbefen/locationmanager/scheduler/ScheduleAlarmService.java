package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ScheduleAlarmService extends IntentService {
    public static String TAG = "TSLocationManager";

    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public ScheduleAlarmService() {
        super("com.dorbefen.scheduler.ScheduleAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so the posted event then disables tracking.
        Boolean enabled = intent.getBooleanExtra("schedule_enabled", false);
        ScheduleEvent event = new ScheduleEvent(enabled);
        EventBus.getDefault().post(event);
    }
}
