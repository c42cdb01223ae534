package com.garlelor.andronewsapp.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time methods for reading the current time in a specific time zone.
 */
public class cTimeUtils
{
    /**
     * Get current time for the selected time zone.
     * @param timezone Time zone to read the current time in.
     * @return Returns time with hrs:min format. ex. [02:12]
     */
    public static String getCurrentTime(String timezone)
    {
        // An unknown zone ID gives GMT rather than an error.
        TimeZone tz = TimeZone.getTimeZone(timezone);
        Calendar c = Calendar.getInstance(tz);

        String zeroh = "";
        String zerom = "";

        // Pads with a leading zero so hours and minutes are always two digits, e.g. 9:5 becomes
        // 09:05.
        if( c.get(Calendar.HOUR_OF_DAY) < 10 ){
            zeroh = "0";
        }
        if( c.get(Calendar.MINUTE) < 10 ){
            zerom = "0";
        }

        String time = zeroh + c.get(Calendar.HOUR_OF_DAY) + ":" + zerom + c.get(Calendar.MINUTE);
        return time;
    }
}
