/*
 * Turns a timestamp into text relative to a reference time, using the coarsest unit that fits.
 * Under a minute it gives just now or after a while, under an hour whole minutes, and under a day
 * whole hours. Beyond that it compares calendar dates in the default time zone, giving yesterday
 * or tomorrow, a day count up to seven, or a medium US-style date. The texts come from string and
 * plural resources, and whether the time is past or future picks the phrasing.
 */
package com.belvira.commonlib.util;

import android.content.Context;

import com.belvira.phonestack.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Utilities on Date object.
 *
 */
public class DateUtil {
    private static final boolean USE_YESTERDAY_TOMORROW = true;

	private static DateFormat sDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);

    public static String getRelativeTimeSpanString(Context context, long timeMillis, long now) {
        // A time equal to now counts as past.
        boolean past = timeMillis <= now;

        String relativeText = null;

        // Integer division truncates, so 119 seconds gives diffMin 1 and uses the minutes plural
        // with quantity 1.
        long diffSec = Math.abs(now - timeMillis) / 1000;
        long diffMin = diffSec / 60;
        long diffHour = diffMin / 60;

        if (diffSec < 60) {
            relativeText = past ?
            		context.getString(R.string.datetime_just_now) :
            		context.getString(R.string.datetime_after_a_while);
        } else if (diffMin < 60) {
            relativeText = past ?
            		context.getResources().getQuantityString(R.plurals.datetime_minutes_ago, (int)diffMin, diffMin) :
            		context.getResources().getQuantityString(R.plurals.datetime_in_minutes, (int)diffMin, diffMin);
        } else if (diffHour < 24) {
        	relativeText = past ?
        			context.getResources().getQuantityString(R.plurals.datetime_hours_ago, (int)diffHour, diffHour) :
        			context.getResources().getQuantityString(R.plurals.datetime_in_hours, (int)diffHour, diffHour);
        } else {
        	Calendar calendarTimestamp = Calendar.getInstance();
        	Calendar calendarTime = Calendar.getInstance();
        	Calendar calendarNow = Calendar.getInstance();
        	
        	calendarTimestamp.setTimeInMillis(timeMillis);
        	// clear zeroes the time fields, so set gives midnight of the timestamp's date;
        	// calendarTimestamp is then reused to read the date of now.
        	calendarTime.clear();
        	calendarTime.set(calendarTimestamp.get(Calendar.YEAR),
        			calendarTimestamp.get(Calendar.MONTH),
        			calendarTimestamp.get(Calendar.DATE));
        	calendarTimestamp.setTimeInMillis(now);
        	calendarNow.clear();
        	calendarNow.set(calendarTimestamp.get(Calendar.YEAR),
        			calendarTimestamp.get(Calendar.MONTH),
        			calendarTimestamp.get(Calendar.DATE));
        	// Calendar days, not elapsed hours. For example, 23:00 on day 1 to 01:00 on day 3 is
        	// 26 hours but two dates apart, so "2 days ago". Rounding keeps a day with a
        	// daylight-saving switch, 23 or 25 hours long, a whole day.
        	long diffDay = Math.round(Math.abs(calendarNow.getTimeInMillis() - calendarTime.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
        	// After the 24-hour check above, anything under two calendar days reads as yesterday
        	// or tomorrow.
        	if (diffDay < 2) {
        		relativeText = past ?
        				context.getString(R.string.datetime_yesterday) :
        				context.getString(R.string.datetime_tomorrow);
        	} else if (diffDay <= 7) {
        		relativeText = past ?
        				context.getResources().getQuantityString(R.plurals.datetime_days_ago, (int)diffDay, diffDay) :
            			context.getResources().getQuantityString(R.plurals.datetime_in_days, (int)diffDay, diffDay);
        	} else {
        		// Eight or more days apart shows only the date, in US medium style.
        		relativeText = sDateFormat.format(calendarTime.getTime());
        	}
        }

        return relativeText;
    }
}
