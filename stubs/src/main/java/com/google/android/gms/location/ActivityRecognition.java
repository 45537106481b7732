/*
 * Stand-in for Google Play services' ActivityRecognition (a device service, not rebuilt here):
 * requests are accepted and kept by no one; results reach the app as intents (see
 * ActivityRecognitionResult).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Api API = new Api();
    public static final Recognition ActivityRecognitionApi = new Recognition();

    public static class Recognition {
        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent intent) {
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
        }
    }
}
