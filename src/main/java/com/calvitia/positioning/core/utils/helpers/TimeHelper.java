/*
 * Converts epoch-millisecond timestamps to and from text. Each thread keeps its own
 * SimpleDateFormat per pattern, since one instance must not be shared across threads. The UTC
 * ISO-style format cached in formatHolder serves both formatting and parsing. The class also
 * averages timestamps and computes hour differences, either overall or by time of day only.
 */
package com.calvitia.positioning.core.utils.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHelper {
    /**
     * Equals 1/60000, because a minute is 60,000 ms.
     */
    public static final double MILLISECONDS_TO_MINUTES = 1.6666666666666667e-05;

    private static ThreadLocal<SimpleDateFormat> simplifiedFormatHolder = new ThreadLocal<>();
    /**
     * Uses the device's default time zone, producing text such as "Mon, Jan 2, 14:05".
     */
    public static String getSimplifiedTimeDateFromTimeStamp(long timeStamp) {
        SimpleDateFormat sdf = simplifiedFormatHolder.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat("EEE, MMM d, HH:mm", Locale.US);
            simplifiedFormatHolder.set(sdf);
        }
        return sdf.format(new Date(timeStamp));
    }

    private static ThreadLocal<SimpleDateFormat> formatHolder = new ThreadLocal<>();
    /**
     * Formats in GMT with a literal Z; for example 0 gives "1970-01-01T00:00:00.000Z".
     */
    public static String getTimeDateFromTimeStamp(long timeStamp) {
        SimpleDateFormat sdf = formatHolder.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            formatHolder.set(sdf);
        }
        return sdf.format(new Date(timeStamp));
    }

    /**
     * Returns -1 on a parse failure, which cannot be told apart from the valid instant one
     * millisecond before the epoch.
     */
    public static long getTimeStampFromTimeDate(String timeDate) {
        try {
            SimpleDateFormat sdf = formatHolder.get();
            if (sdf == null) {
                sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                formatHolder.set(sdf);
            }
            return sdf.parse(timeDate).getTime();
        } catch (ParseException pe) {
            return -1;
        }
    }

    /**
     * A single element is returned as is. Otherwise the sum is divided with integer division,
     * which truncates: [10, 11] gives 10. An empty list throws ArithmeticException.
     */
    public static long getAverageTimeStamp(ArrayList<Long> timeStamps) {
        if (timeStamps.size() == 1) {
            return timeStamps.get(0);
        } else {
            long total = 0;
            for (Long timestamp : timeStamps) {
                total += timestamp;
            }
            return total / timeStamps.size();
        }
    }

    public static double getHourDifferenceAll(Date date1, Date date2) {
        // The factor is 1/3,600,000, so 90 minutes apart gives 1.5; the result is positive when
        // date2 is later.
        return (date2.getTime() - date1.getTime()) * 2.7777777777777776e-07; // milliseconds to hours
    }

    //return date difference using time portion only
    public static double getHourDifferenceTimeOnly(Date date1, Date date2) {
        // Calendar months are zero-based, so this is a fixed February day. Forcing both dates onto
        // it leaves only the time of day, giving a result between -24 and 24. For example, 23:00
        // followed by 01:00 the next day gives -22.
        final int year = 2017;
        final int month = 1;
        final int day = 1;

        //use calendar to set year/month/day to be all the same
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        // set(year, month, day) keeps the hour, minute, second and millisecond from the original
        // dates.
        cal1.set(year, month, day);
        cal2.set(year, month, day);

        //get difference
        return (cal2.getTime().getTime() - cal1.getTime().getTime()) * 2.7777777777777776e-07; // milliseconds to hours
    }
}
