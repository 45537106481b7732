/*
 * Maps a subscriber class to a fixed array of subscriber method descriptors, each built by
 * createSubscriberMethod from a method name, an event parameter type and a thread mode; any class
 * other than the two listed yields null.
 */
package de.greenrobot.event;

import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;

class GeneratedSubscriberIndex extends SubscriberIndex {

    @Override
    SubscriberMethod[] createSubscribersFor(Class subscriberClass) {
        // Classes are compared by identity, so a subclass of a listed service falls through to
        // null.
        if (subscriberClass == BackgroundGeolocationService.class) {
            // The four entries share one method name and differ only by event parameter type.
            return new SubscriberMethod[] {
                createSubscriberMethod(subscriberClass, "onEventBackgroundThread", Bundle.class, ThreadMode.PostThread, 0, false),
                createSubscriberMethod(subscriberClass, "onEventBackgroundThread", ActivityRecognitionResult.class, ThreadMode.PostThread, 0, false),
                createSubscriberMethod(subscriberClass, "onEventBackgroundThread", LocationResult.class, ThreadMode.PostThread, 0, false),
                createSubscriberMethod(subscriberClass, "onEventBackgroundThread", GeofencingEvent.class, ThreadMode.PostThread, 0, false)
            };
        } else if (subscriberClass == ScheduleService.class) {
            return new SubscriberMethod[] {
                createSubscriberMethod(subscriberClass, "onEventBackgroundThread", ScheduleEvent.class, ThreadMode.PostThread, 0, false)
            };
        }
        // Null, not an empty array, is returned for a class this index does not list.
        return null;
    }
}
