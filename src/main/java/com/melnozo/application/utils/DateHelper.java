/*
 * Builds short localized phrases for how long ago an event happened and how long until the next
 * scheduled one. Both pick the largest non-zero unit among days, hours and minutes using Joda
 * periods, which count only whole units, and fall back to the moment label. The labels come from
 * string resources reached through the given View.
 */
package com.melnozo.application.utils;

import android.view.View;

import com.melnozo.application.R;
import com.melnozo.model.tasks.ScheduleOptions;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class DateHelper {

    /**
     * Measures from date to now. For a date 90 minutes ago, days is 0 and hours is 1, giving "1
     * <hours> <ago>". A future date yields negative counts and lands on the moment label.
     */
    public static String pastEventFormatDate(Date date, View v) {
        String formatStr = "";

        DateTime currDate = new DateTime(new Date().getTime());
        DateTime lastDate = new DateTime(date.getTime());
        Days d = Days.daysBetween(lastDate, currDate);
        if (d.getDays() > 0) {
            formatStr += d.getDays() + " " + v.getResources().getString(R.string.label_days);
        } else {
            Hours h = Hours.hoursBetween(lastDate, currDate);
            if (h.getHours() > 0) {
                formatStr += h.getHours() + " " + v.getResources().getString(R.string.label_hours);
            } else {
                Minutes m = Minutes.minutesBetween(lastDate, currDate);
                if (m.getMinutes() > 0) {
                    formatStr += m.getMinutes() + " " + v.getResources().getString(R.string.label_minutes);
                } else {
                    formatStr += v.getResources().getString(R.string.label_moment);
                }
            }
        }
        formatStr += " " + v.getResources().getString(R.string.label_ago);
        return formatStr;
    }

    /**
     * Returns null for any schedule other than DAILY and WEEKLY. DAILY ignores date and day and
     * uses only the hour, while WEEKLY uses all three.
     */
    public static String nextEventFormatDate(Date date, ScheduleOptions scheduleOptions, int hour, int day , View v) {
        String formatStr = null;
        if (scheduleOptions.equals(ScheduleOptions.DAILY)) {
            Calendar calendar = Calendar.getInstance();
            int currHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Whole hours only, and minutes are ignored. For example, with hour 3 and current hour
            // 22, hoursLeft = -19 + 24 = 5. The same hour gives 24.
            int hoursLeft = hour - currHour;
            if (hoursLeft < 0) { //hour less current hour
                hoursLeft = (24 + hoursLeft);
            } else if (hoursLeft == 0) { //same hour, next run in a full day
                hoursLeft = 24;
            }
            formatStr = hoursLeft + " " + v.getResources().getString(R.string.label_hours);
        } else if (scheduleOptions.equals(ScheduleOptions.WEEKLY)) {
            // Starts from date, or from now when date is null, and moves to the given hour
            // exactly.
            Calendar cal = Calendar.getInstance();
            if (date != null)
                cal.setTime(date);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            // Keeps the starting weekday for the comparison below, before the field is replaced.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // day counts from 0 for Sunday, because Calendar numbers Sunday as 1.
            cal.set(Calendar.DAY_OF_WEEK, day + 1);
            // If the target weekday does not come after the starting one, the next week is used.
            // For example, starting on Wednesday (4) with day 1 gives Monday (2), which is not
            // later, so next week's Monday is chosen. The same weekday also moves a week ahead.
            if (dayOfWeek >= cal.get(Calendar.DAY_OF_WEEK)) {
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                cal.set(Calendar.DAY_OF_WEEK, day + 1);
            }
            formatStr = "";
            DateTime currDate = new DateTime(new Date().getTime());
            DateTime nextDate = new DateTime(cal.getTimeInMillis());
            // Counted from now to the target, so the same whole-unit fallback as in
            // pastEventFormatDate applies.
            Days d = Days.daysBetween(currDate, nextDate);
            if (d.getDays() > 0) {
                formatStr += d.getDays() + " " + v.getResources().getString(R.string.label_days);
            } else {
                Hours h = Hours.hoursBetween(currDate, nextDate);
                if (h.getHours() > 0) {
                    formatStr += h.getHours() + " " + v.getResources().getString(R.string.label_hours);
                } else {
                    Minutes m = Minutes.minutesBetween(currDate, nextDate);
                    if (m.getMinutes() > 0) {
                        formatStr += m.getMinutes() + " " + v.getResources().getString(R.string.label_minutes);
                    } else {
                        formatStr += v.getResources().getString(R.string.label_moment);
                    }
                }
            }
        }
        return formatStr;
    }

}
