/*
 * Debug helpers that format bytes as hex, the current time, the default time zone's offset and the
 * APK's build time as strings.
 */
package com.calsalio.bind.logic.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DebugUtils {

    /**
     * Masking with 0xFF avoids sign extension, and single digits get a leading zero, so {0x0A,
     * (byte) 0xFF} gives "0a ff " with a trailing space; an empty array gives an empty string.
     */
    public static String toHexString(byte[] data){
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            strBuf.append(hex+" ");
        }

        return strBuf.toString();
    }
    public static String currentTimestamp() {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");

        System.out.println(simpleDateFormat.format(new Date()));
        return simpleDateFormat.format(new Date());
    }
    public static String currentTime() {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss:");

        System.out.println(simpleDateFormat.format(new Date()));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Returns the offset in minutes; Java division keeps the sign on both parts, so "-0530" gives
     * -5 * 60 + -30 = -330.
     */
    public static String timezoneOffsetSeconds() {
        StringBuilder offsetString = new StringBuilder(timezoneOffsetString());
        if (offsetString.charAt(0) == '+') {
            offsetString.deleteCharAt(0);
        }
        // "+0800" gives 800 / 100 * 60 = 480; "+0530" gives 330; "-0500" gives -300.
        int hhmm = Integer.valueOf(offsetString.toString());
        return String.valueOf(hhmm / 100 * 60 + hhmm % 100);
    }

    /**
     * Uses the raw offset, so daylight saving is not included.
     */
    public static String timezoneOffsetString() {
        TimeZone tz = TimeZone.getDefault();
        long offset = tz.getRawOffset();
        long offsetAbsolute = Math.abs(offset);
        // Hours and leftover minutes come from the absolute value, so the sign is added only once,
        // further down.
        int hour = (int) (offsetAbsolute / (1000 * 60 * 60));
        int minute = (int) ((offsetAbsolute - hour * (1000 * 60 * 60)) / (1000 * 60));
        String offsetString;

        if (minute == 0) {
            offsetString = String.valueOf(hour) + String.format(Locale.US, "%02d", minute);
        } else {
            offsetString = String.valueOf(hour) + String.format(Locale.US, "%02d", minute);
        }

        // Hours below 10 give three digits, so a zero is inserted after the sign: +5:30 gives
        // "530" and then "+0530", while -10:00 gives "-1000".
        if (offset < 0) {
            if (offsetString.length() < 4) {
                offsetString = "-0" + offsetString;
            } else {
                offsetString = "-" + offsetString;
            }
        } else {
            if (offsetString.length() < 4) {
                offsetString = "+0" + offsetString;
            } else {
                offsetString = "+" + offsetString;
            }
        }
        return offsetString;
    }

    /**
     * Reads the timestamp of the classes.dex entry inside the installed APK; any failure,
     * including a missing entry, leaves "Unknown".
     */
    public static String buildTime(Context context) {
        String value = "Unknown";

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            value = dateFormat.format(new Date(time));
            zf.close();
        } catch (Exception e) {
            value = "Unknown";
        }
        return value;
    }
}
