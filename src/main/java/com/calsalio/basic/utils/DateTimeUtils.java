package com.calsalio.basic.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the cloud.
 */
public class DateTimeUtils {

    /**
     * Turns a UTC time "yyyy-MM-dd HH:mm:ss" found in the text into Beijing time (UTC+8), same
     * format. Text without such a time comes back unchanged.
     */
    public static String utc2BeiJingTime(String utcTime) {
        if (utcTime == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}").matcher(utcTime);
        if (!m.find()) {
            return utcTime;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        beijing.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            return utcTime.substring(0, m.start()) + beijing.format(utc.parse(m.group())) + utcTime.substring(m.end());
        } catch (ParseException e) {
            return utcTime;
        }
    }
}
