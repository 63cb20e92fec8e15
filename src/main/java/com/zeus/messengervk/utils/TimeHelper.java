/*
 * Formats Unix timestamps in seconds as localized relative texts for last-seen and post times, and
 * second counts as clock-style durations.
 */
package com.zeus.messengervk.utils;

import android.content.Context;

import com.zeus.messengervk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {
    /**
     * SECOND is milliseconds per second, used to build a Date; MINUTE, HOUR and DAY count seconds.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = 60;
    public static final int HOUR = MINUTE * 60;
    public static final int DAY = HOUR * 24;

    public static String getLastActivity(long timestamp, Context context) {
        return getDateString(timestamp, true,context);
    }

    public static String getPostDate(long timestamp, Context context) {
        return getDateString(timestamp, false,context);
    }

    
    public static String getDateString(long timestamp, boolean activity, Context context) {
        String date = "";
        long curDate = Calendar.getInstance().getTimeInMillis() / 1000;
        // Seconds since local midnight, as the times below are formatted in the local zone. At
        // 01:00 local time it is 3600, so "today" means the last hour.
        long today = (curDate + TimeZone.getDefault().getOffset(curDate * SECOND) / SECOND) % DAY;
        
        String last_activity = context.getResources().getString(R.string.last_activity);
        String today_at = context.getResources().getString(R.string.today_at);
        String yesterday_at = context.getResources().getString(R.string.yesterday_at);
        String min_ago = context.getResources().getString(R.string.min_ago);
        String just_now = context.getResources().getString(R.string.just_now);

        // Both formats use the default locale and time zone.
        SimpleDateFormat dfm = new SimpleDateFormat("dd MMM yy");
        SimpleDateFormat hfm = new SimpleDateFormat("HH:mm");

        if (activity) {
            // Ages are in seconds: 150 s gives 150 / 60 = 2 minutes.
            if (curDate - timestamp < HOUR)
                date = last_activity + " " + (int) (curDate - timestamp) / MINUTE + " " + min_ago;
            else if (curDate - timestamp < today)
                date = last_activity + " " + today_at + " " + hfm.format(new Date(timestamp * SECOND));
            else
                date = last_activity + " " + dfm.format(new Date(timestamp * SECOND));
        } else {
            // Posts under a minute old get the just-now text instead of "0" minutes.
            if (curDate - timestamp < MINUTE)
                date = just_now;
            else if (curDate - timestamp < HOUR)
                date = (int) (curDate - timestamp) / MINUTE + " " + min_ago;
            else if (curDate - timestamp < today)
                date = today_at + " " + hfm.format(new Date(timestamp * SECOND));
            else if (curDate - timestamp < today + DAY)
                date = yesterday_at + " " + hfm.format(new Date(timestamp * SECOND));
            else
                date = dfm.format(new Date(timestamp * SECOND));
        }

        return date;
    }
    
    
    public static String getDuration(int seconds) {
        String result;
        // For 3725 s: hours 1, leave 125, minutes 2, sec 5, giving "01:02:05".
        int hours = seconds / HOUR;
        int leave = seconds - HOUR * hours;
        int minutes = leave / MINUTE;
        leave = leave - MINUTE * minutes;
        int sec = leave;
        
        if (hours == 0) {
            // %2d pads minutes with a space, so 125 s gives " 2:05".
            result = String.format("%2d:%02d", minutes, sec);
        } else {
            result = String.format("%02d:%02d:%02d", hours, minutes, sec);
        }
        return result;
    }

}
