package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.scheduler.ScheduleService;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start (README): a host app's part under Robolectric. It writes a config with a schedule,
 * starts ScheduleService and BackgroundGeolocationService, and prints the replies on the bus and
 * the alarm the scheduler set. No licence key is made: the start's answer is the refusal.
 */
public class StartExample extends HostTest {

    @Test
    public void start() {
        config("{\"schedule\":[\"1-7 00:00-23:59\"],\"distanceFilter\":10}");
        Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("ScheduleService started: " + (started == null ? null : started.getComponent().getClassName()));
        start(null);
        for (Object event : events) {
            System.out.println("bus: " + event);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("alarm: " + (alarm == null ? "none" : new Date(alarm.getTriggerAtMs())));
    }
}
