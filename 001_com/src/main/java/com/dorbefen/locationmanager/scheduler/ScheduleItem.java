/*
 * Parses one schedule entry into a list of days and two clock times. It holds onTime and offTime
 * as Calendars on a chosen day, and update(now) moves both to the date of now. The constructor
 * does this for the current date, so a new item starts on today.
 */
package com.dorbefen.locationmanager.scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One schedule entry, "DAYS HH:mm-HH:mm". DAYS are Calendar day numbers, 1 (Sunday) to 7
 * (Saturday), as a comma list and/or ranges: "2-6 09:00-17:00", "1,7 10:00-14:00".
 */
class ScheduleItem {
    private final String entry;
    private final List<Integer> days = new ArrayList<Integer>();
    private final int[] on;
    private final int[] off;

    Calendar onTime;
    Calendar offTime;

    ScheduleItem(String entry) {
        this.entry = entry;
        String[] parts = entry.trim().split("\\s+");
        // Each comma part is either one day or a range. "3" splits into one element, so the loop
        // adds 3 alone, while "2-6" adds 2 through 6. A reversed range such as "6-2" adds nothing,
        // and repeated days are kept as duplicates.
        for (String day : parts[0].split(",")) {
            String[] range = day.split("-");
            for (int d = Integer.parseInt(range[0]); d <= Integer.parseInt(range[range.length - 1]); d++) {
                days.add(d);
            }
        }
        // off may come before on, as in "22:00-06:00". offTime is then earlier than onTime on the
        // same date, because nothing here rolls it to the next day.
        String[] times = parts[1].split("-");
        on = parseTime(times[0]);
        off = parseTime(times[1]);
        update(Calendar.getInstance());
    }

    private static int[] parseTime(String time) {
        String[] hm = time.split(":");
        return new int[] {Integer.parseInt(hm[0]), Integer.parseInt(hm[1])};
    }

    private static Calendar at(Calendar day, int[] time) {
        // Works on a clone so the caller's Calendar is unchanged. Seconds and milliseconds are
        // zeroed so times compare at whole-minute precision.
        Calendar cal = (Calendar) day.clone();
        cal.set(Calendar.HOUR_OF_DAY, time[0]);
        cal.set(Calendar.MINUTE, time[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Sets onTime and offTime on the day of now.
     */
    void update(Calendar now) {
        onTime = at(now, on);
        offTime = at(now, off);
    }

    boolean hasDay(int dayOfWeek) {
        return days.contains(dayOfWeek);
    }

    @Override
    public String toString() {
        return "ScheduleItem: " + entry;
    }
}
