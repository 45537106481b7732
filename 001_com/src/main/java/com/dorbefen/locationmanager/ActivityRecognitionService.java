/*
 * Receives activity-recognition intents on the IntentService worker thread and republishes each
 * extracted ActivityRecognitionResult on the default EventBus, where BackgroundGeolocationService
 * has a subscriber for that type.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {

    public ActivityRecognitionService() {
        // The name given to the superclass becomes the name of the worker thread.
        super("com.dorbefen.locationmanager.ActivityRecognitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        }
    }
}
