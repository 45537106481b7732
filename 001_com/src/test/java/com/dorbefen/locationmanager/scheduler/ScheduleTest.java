/*
 * Exercises the scheduler under Robolectric: each case passes a schedule to config, starts
 * ScheduleService, then checks the alarm left on the shadowed AlarmManager, the stored "enabled"
 * preference and the services started or stopped. Entries are Calendar day numbers, single or
 * ranges joined by commas, then an HH:MM-HH:MM window. Cases run on the real clock, so tomorrow()
 * puts windows ahead of now.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.HostTest;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The scheduler. */
public class ScheduleTest extends HostTest {

    private ShadowAlarmManager.ScheduledAlarm schedule(String entry) {
        // The entry goes into the JSON as it is, so it must hold no quote or backslash.
        config("{\"schedule\":[\"" + entry + "\"]}");
        startService(ScheduleService.class, new Intent());
        return alarms().peekNextScheduledAlarm();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Tomorrow's Calendar day number, so a window that day lies ahead whatever the time now. */
    private static int tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        return day.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Reads the "schedule_enabled" extra of the intent the alarm would send; a missing extra reads
     * as false, and a null alarm throws.
     */
    private static boolean enables(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("schedule_enabled", false);
    }

    @Test
    public void insideTheWindowEnablesAndStartsTracking() {
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("1-7 00:00-23:59");
        // 23 * 60 + 59 is 1439; at 23:58 the sum is 1438 and the checks run, while at 23:59 the
        // window has closed and they are skipped.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 59) {
            assertTrue(prefs.getBoolean("enabled", false));
            assertEquals(BackgroundGeolocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // The alarm left inside the window carries no enabling flag.
            assertFalse(enables(alarm));
        }
    }

    @Test
    public void beforeTheWindowSetsTheAlarmThatEnables() {
        // Run on day 4, the entry is "5 10:00-11:00", so the alarm must fall on day 5 at 10
        // o'clock and carry schedule_enabled true.
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(tomorrow() + " 10:00-11:00");
        assertTrue(enables(alarm));
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(tomorrow(), on.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, on.get(Calendar.HOUR_OF_DAY));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void outsideTheWindowDisablesAndTheAlarmReachesTheScheduler() {
        enabled();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(tomorrow() + " 10:00-11:00");
        // Default true: this passes only if the service stored false.
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals(BackgroundGeolocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the alarm fires early: ScheduleAlarmService posts the event, ScheduleService stores
        // enabled and starts tracking, then, still outside the window, disables again
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(ScheduleAlarmService.class).create().get().onHandleIntent(fired);
        assertEquals(BackgroundGeolocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachStartReadsTheSavedScheduleAfresh() {
        ShadowAlarmManager alarms = alarms();
        config("{\"schedule\":[]}");
        ScheduleService service = startService(ScheduleService.class, new Intent());
        assertNull(alarms.peekNextScheduledAlarm());
        config("{\"schedule\":[\"" + tomorrow() + " 10:00-11:00\"]}");
        // Start ids 2 and 3 mimic later starts of the same instance, with a new config saved
        // before each.
        service.onStartCommand(new Intent(), 0, 2);
        config("{\"schedule\":[\"" + tomorrow() + " 12:00-13:00\"]}");
        service.onStartCommand(new Intent(), 0, 3);
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1).getTriggerAtMs());
        // 12 shows the third start read the 12:00-13:00 entry rather than the 10:00 one it
        // replaced.
        assertEquals(12, on.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void scheduleItemEntries() {
        ScheduleItem weekdays = new ScheduleItem("2-6 09:00-17:30");
        assertTrue(weekdays.hasDay(Calendar.MONDAY) && weekdays.hasDay(Calendar.FRIDAY));
        assertFalse(weekdays.hasDay(Calendar.SUNDAY) || weekdays.hasDay(Calendar.SATURDAY));
        // Here 1, 3, 4 and 7 are Sunday, Tuesday, Wednesday and Saturday; 2 and 5 fall in no part.
        ScheduleItem mixed = new ScheduleItem("1,3-4,7 10:00-14:00");
        assertTrue(mixed.hasDay(1) && mixed.hasDay(3) && mixed.hasDay(4) && mixed.hasDay(7));
        assertFalse(mixed.hasDay(2) || mixed.hasDay(5));
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 4, 12, 0);
        // update moves onTime and offTime onto that day, giving 09:00 and 17:30 on the 4th.
        weekdays.update(day);
        assertEquals(9, weekdays.onTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, weekdays.offTime.get(Calendar.MINUTE));
        assertEquals(4, weekdays.offTime.get(Calendar.DAY_OF_MONTH));
        assertTrue(weekdays.toString().contains("2-6 09:00-17:30"));
    }
}
