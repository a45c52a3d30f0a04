/*
 * Turns a Unix time in seconds, given as a decimal string, into a year-and-month label in the
 * default time zone.
 */
package com.evvifen.enterprise.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */

public class DateUtils {

    public static String formatYearMonth(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
        // Appending "000" turns seconds into milliseconds; non-digit input throws
        // NumberFormatException.
        long lcc = Long.valueOf(time + "000");
        return formatter.format(new Date(lcc));
    }
}
