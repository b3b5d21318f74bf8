/*
 * Date helpers: day counts from millisecond spans, dotted year.month.day strings, and parsing a
 * date string into a Calendar.
 */
package com.torvibex.container.layout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Converts milliseconds to whole days, rounding up.
     */
    public static int toDayCount(long date) {
        // Divides by the milliseconds in a day and rounds up, so 90,000,000 ms gives 1.04 and
        // returns 2.
        return (int)Math.ceil(date / 8.64E7D);
    }

    public static String getTodayString() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        return (new SimpleDateFormat("yyyy.MM.dd")).format(date);
    }

    public static Calendar parseCalendar(String dateFormat, String date) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);

        try {
            cal.setTime(df.parse(date));
        } catch (ParseException e) {
            // A string that does not fit the pattern surfaces as an unchecked
            // IllegalArgumentException wrapping the ParseException.
            throw new IllegalArgumentException(e);
        }

        return cal;
    }
}
