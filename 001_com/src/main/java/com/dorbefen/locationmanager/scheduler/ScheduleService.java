/*
 * Turns a stored weekly schedule into alarms that start and stop the background geolocation
 * service. onStartCommand loads the schedule and calls findNextAlarm. If the enabled state is
 * wrong for now, findNextAlarm posts a ScheduleEvent; otherwise it sets one wake-up alarm for the
 * next switch. That alarm reaches ScheduleAlarmService, which posts a ScheduleEvent on the
 * EventBus. onEventBackgroundThread then stores the state, recomputes the alarm and starts or
 * stops the service.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Settings;
import com.dorbefen.locationmanager.TSLog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    private static String TAG = "TSLocationManager";
    /**
     * Static so that isInstanceCreated can report whether the service is running; it is set on
     * start and cleared on destroy.
     */
    private static ScheduleService instance = null;
    private List schedules = new ArrayList<ScheduleItem>();

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        TSLog.header("ScheduleService start");
        instance = this;

        EventBus bus = EventBus.getDefault();
        // onStartCommand can run more than once per instance, so registration is skipped when it
        // is already done.
        if (!bus.isRegistered(this)) {
            synchronized(bus) {
                bus.register(this);
            }
        }

        // Preferences must be initialised and loaded before getSchedule and getEnabled are read.
        Settings.init(getSharedPreferences(TAG, Context.MODE_PRIVATE));
        Settings.load();

        JSONArray schedule = Settings.getSchedule();
        // Cleared so that a restart rebuilds the list instead of appending duplicates.
        schedules.clear();

        for (int i=0; i<schedule.length();i++) {
            try {
                // A bad entry is logged and skipped, and the other entries still load.
                ScheduleItem scheduleItem = new ScheduleItem(schedule.getString(i));
                schedules.add(scheduleItem);
                TSLog.print(scheduleItem.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to fetch schedule item");
                e.printStackTrace();
            }
        }

        Calendar now = Calendar.getInstance();
        Boolean enabled = Settings.getEnabled();

        findNextAlarm(now, enabled);

        return START_STICKY;
    }

    /**
     * Picks the first schedule, in list order, that covers this day and ends after now. If none
     * does, it retries from midnight of the next day, recursing once per day for up to a week.
     */
    private void findNextAlarm(Calendar now, Boolean enabled)
    {
        ScheduleItem scheduleFound = null;
        int day = now.get(Calendar.DAY_OF_WEEK);
        TSLog.header("Scheduler Day: #" + day);

        for (Object item : schedules) {
            ScheduleItem scheduleItem = (ScheduleItem) item;
            scheduleItem.update(now);
            if (scheduleItem.hasDay(day)) {
                // Found a schedule for today
                if (now.before(scheduleItem.offTime)) {
                    scheduleFound = scheduleItem;
                    break;
                }
            }
        }
        if (scheduleFound != null) {
            TSLog.print("Found schedule: " + scheduleFound.toString());

            // Worked case: the service is disabled at 10:00 inside a 09:00–17:00 window, so an
            // enable event is posted. The handler then calls findNextAlarm with enabled true,
            // which takes the other branch and sets a disable alarm for 17:00. When now equals
            // onTime exactly, none of the first three tests hold and the error branch runs.
            if (now.after(scheduleFound.onTime) && now.before(scheduleFound.offTime)) {
                // Overlapping schedule.  Enable immediately if we were disabled.
                if (!enabled) {
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    setAlarm(false, scheduleFound.offTime);
                }
            } else if (now.before(scheduleFound.onTime)) {
                // Future schedule.  We need to disable.
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    setAlarm(true, scheduleFound.onTime);
                }
            } else if (now.after(scheduleFound.offTime)) {
                // Schedule has passed: disable if enabled, otherwise try again tomorrow.
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);

                    findNextAlarm(now, enabled);
                }
            } else {
                TSLog.error("Failed to find next alarm");
            }
        } else if (now.getTimeInMillis() < System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY) {
            TSLog.print("Failed to find alarms on this day.  Trying tomorrow...");
            // The passed Calendar is changed in place. Each retry starts at midnight but keeps the
            // old seconds and milliseconds.
            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);

            findNextAlarm(now, enabled);
        }
    }

    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent event){
        TSLog.header("ScheduleService Alarm Handler: " + event.getEnabled());
        // Stored first so that a restart of the service reads the state this event set.
        Settings.setEnabled(event.getEnabled());

        Calendar now = Calendar.getInstance();
        // Recomputed with the new state, so the follow-up alarm points to the opposite switch.
        findNextAlarm(now, event.getEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (event.getEnabled()) {
            // Started only when not already running, so repeated enable events do not start it
            // again.
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(serviceIntent);
            }
        } else {
            stopService(serviceIntent);
        }
    }

    private void setAlarm(Boolean enable, Calendar cal) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");

        TSLog.notice("Scheduled Alarm: " + enable + " at " + fmt.format(cal.getTime()) + " on " + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
        Intent intent = new Intent(this, ScheduleAlarmService.class);
        intent.putExtra("schedule_enabled", enable);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent for
        // ScheduleAlarmService, so at most one switch is pending at a time.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes a sleeping device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onDestroy() {
        TSLog.header("ScheduleService destroyed");
        instance = null;

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        // Uses the same component and request code as setAlarm, so this matches and cancels its
        // pending intent, since extras do not affect matching.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            synchronized(bus) {
                bus.unregister(this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
