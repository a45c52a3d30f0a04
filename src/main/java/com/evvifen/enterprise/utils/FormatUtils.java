/*
 * Static helpers that turn numbers, timestamps and phone strings into display text for a Chinese
 * UI, and that parse numbers leniently, giving 0 on bad input. The three duration formatters share
 * one StringBuilder and Formatter, and each clears the builder before writing, so they must not
 * run at the same time on different threads. getCurrentHourMinute and formatDateRange also share
 * one HH:mm SimpleDateFormat. formatDateRange first brings both of its inputs to 13-digit
 * millisecond strings through padTo13.
 */
package com.evvifen.enterprise.utils;

import android.annotation.SuppressLint;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串格式化
 *
 */

public class FormatUtils {
    private static final long GIGABYTE = 1024L * 1024L * 1024L;
    private static final long MEGABYTE = 1024L * 1024L;
    private static final int KILOBYTE = 1024;
    /**
     * Shared by getCurrentHourMinute and formatDateRange; times are shown in the default time
     * zone.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private static final StringBuilder FORMAT_BUILDER = new StringBuilder();
    /**
     * FORMATTER writes into FORMAT_BUILDER, so its toString() holds only the current text once the
     * builder has been reset.
     */
    private static final Formatter FORMATTER = new Formatter(FORMAT_BUILDER, Locale.getDefault());

    public static int parseInteger(String value) {
        int result = 0;
        try {
            // Only unsigned digit strings are parsed, so "-5" and "1.5" give 0. An empty string
            // passes the check but parseInt throws, and 0 is returned; the same happens for null
            // or for values past Integer.MAX_VALUE such as "9999999999".
            if (TextUtils.isDigitsOnly(value)) {
                result = Integer.parseInt(value);
            }
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    public static float parseFloat(String value) {
        float f = 0;
        try {
            // Null, empty or non-numeric input is caught, logged and leaves the result at 0.
            f = Float.parseFloat(value);
        } catch (Exception e) {
            Logger.error("String transform integer error " + "<StringUtils ->integerOf > -- NumberFormatException");
        }
        return f;
    }

    @SuppressLint("DefaultLocale")
    public static String formatFileSize(long size) {
        String value;
        // Zero and negative sizes both print "0KB".
        if (size <= 0) {
            value = "0KB";
        } else {
            // check if count reached gigabyte magnitude
            double valueD = size / (double) GIGABYTE;
            // Units are tried from largest down. 1536 bytes is below both 1 GB and 1 MB and
            // becomes "1.50KB", while 1048576 becomes "1.00MB"; the decimal mark follows the
            // default locale.
            if (valueD >= 1.0) {
                value = String.format("%.2fGB", valueD);
            } else {
                // check if count reached megabyte magnitude
                valueD = size / (double) MEGABYTE;
                if (valueD >= 1.0) {
                    value = String.format("%.2fMB", valueD);
                } else {
                    // use kilobyte magnitude
                    value = String.format("%.2fKB", size / (double) KILOBYTE);
                }
            }
        }
        return value;
    }

    public static boolean containsSpecialChars(String str) {
        String reg = "[`%^*{}';'\\\\[\\\\]&<>|/%;*{}\"]";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(str);
        // find() returns true as soon as any one character of the class occurs anywhere in str; a
        // null str throws.
        return matcher.find();
    }

    public static void setPhoneNumberView(TextView phoneView, String phone, boolean needFilter) {
        if (phoneView == null) return;

        // The filters are installed before setText, so the given phone number passes through them
        // too.
        if (needFilter) {
            phoneView.setFilters(new InputFilter[]{new InputFilter() {

                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    // Only an 11-character source is masked: characters 3 to 6 become "****", so
                    // "12345678901" shows as "123****8901". Any other length is kept as it is,
                    // since returning null accepts the source unchanged.
                    if (source.length() == 11) {
                        StringBuilder sb = new StringBuilder(source + "");
                        sb.replace(3, 7, "****");

                        return sb.toString();
                    }
                    return null;
                }
            }, new InputFilter.LengthFilter(11)});
        } else {
            phoneView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }

        // A null phone clears the view rather than leaving earlier text in place.
        if (phone != null) {
            phoneView.setText(phone);
        } else {
            phoneView.setText("");
        }
    }

    public static String getCurrentHourMinute() {
        return TIME_FORMAT.format(Calendar.getInstance().getTime());
    }

    public static String formatMillisDuration(long ms) {
        String timeStr = null;
        try {
            // Milliseconds are truncated to whole seconds. 3725999 ms gives 3725 s, which is 5 s,
            // 2 min and 1 h, printed "1:02:05"; under an hour, 125000 ms prints "02:05". Hours are
            // not wrapped at 24.
            int number = (int) (ms / 1000);
            int sec = number % 60;
            int min = (number / 60) % 60;
            int hour = number / (60 * 60);

            // The shared builder is reset here; otherwise the previous call's text would be
            // prefixed to this one.
            FORMAT_BUILDER.setLength(0);

            if (hour > 0) {
                timeStr = FORMATTER.format("%d:%02d:%02d", hour, min, sec).toString();
            } else {
                timeStr = FORMATTER.format("%02d:%02d", min, sec).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    public static String formatSecondsDuration(long sec) {
        String timeStr = null;
        try {
            // Same split as formatMillisDuration, but the input is already in seconds: 59 gives
            // "00:59" and 3600 gives "1:00:00".
            int s = (int) (sec % 60);
            int m = (int) ((sec / 60) % 60);
            int h = (int) (sec / (60 * 60));

            FORMAT_BUILDER.setLength(0);

            if (h > 0) {
                timeStr = FORMATTER.format("%d:%02d:%02d", h, m, s).toString();
            } else {
                timeStr = FORMATTER.format("%02d:%02d", m, s).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    public static String formatDurationChinese(long time, TimeUnit timeUnit) {
        String timeStr = null;
        try {
            int number = 0;
            // Only MILLISECONDS is converted; every other unit, MINUTES included, is read as
            // seconds. For example, 3725 seconds gives "1小时02分钟05秒" and 125 gives "02分钟05秒".
            if (TimeUnit.MILLISECONDS == timeUnit) {
                number = (int) (time / 1000);
            } else {
                number = (int) time;
            }

            int sec = number % 60;
            int min = (number / 60) % 60;
            int hour = number / (60 * 60);

            FORMAT_BUILDER.setLength(0);

            if (hour > 0) {
                timeStr = FORMATTER.format("%d小时%02d分钟%02d秒", hour, min, sec).toString();
            } else {
                timeStr = FORMATTER.format("%02d分钟%02d秒", min, sec).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    public static String formatDateTime(long mills) {
        // A new formatter is built on each call, so this method uses no shared state; the default
        // locale and time zone apply.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mills));
    }

    public static String formatDateRange(String start, String end) {
        String startMillis = start;
        String endMillis = end;

        // Each end may arrive as seconds (10 digits) or as milliseconds, and padTo13 makes both 13
        // digits before parsing. A null or non-numeric value throws.
        startMillis = padTo13(startMillis);
        endMillis = padTo13(endMillis);

        long start1 = Long.parseLong(startMillis);
        long end1 = Long.parseLong(endMillis);

        Date date = new Date(start1);
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // clear() before setTime drops the fields of the earlier value, because the same Calendar
        // is reused for the end time.
        calendar.clear();
        calendar.setTime(date);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        String startTime = TIME_FORMAT.format(date);

        date = new Date(end1);
        calendar.clear();
        calendar.setTime(date);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH) + 1;
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
        String endTime = TIME_FORMAT.format(date);

        String timeRange = "";
        // On the same day the output is "MM月dd日 HH:mm~HH:mm". A different day or month in the same
        // year repeats month and day on both sides. Different years add the year to both sides.
        if (startYear == endYear) {
            if (startMonth == endMonth) {
                if (startDay == endDay) {
                    timeRange = String.format("%02d月%02d日", startMonth, startDay) + " " +
                            String.format("%s~%s", startTime, endTime);
                } else {
                    timeRange = String.format("%02d月%02d日", startMonth, startDay) + startTime + "~" +
                            String.format("%02d月%02d日", endMonth, endDay) + endTime;
                }
            } else {
                timeRange = String.format("%02d月%02d日", startMonth, startDay) + startTime + "~" +
                        String.format("%02d月%02d日", endMonth, endDay) + endTime;
            }
        } else {
            timeRange = String.format("%d年%02d月%02d日", startYear, startMonth, startDay) + startTime + "~" +
                    String.format("%d年%02d月%02d日", endYear, endMonth, endDay) + endTime;
        }
        return timeRange;
    }

    private static String padTo13(String str) {
        StringBuilder sbTemp = new StringBuilder(str);
        // A 10-digit seconds value gains three zeros, so "1700000000" becomes "1700000000000"; a
        // 14-digit value loses its last digit.
        if (sbTemp.length() < 13) {//毫秒数不足13位数,就在后面加"0";
            int pad = 13 - sbTemp.length();
            for (int i = 0; i < pad; i++) {
                sbTemp.append("0");
            }
        } else if (sbTemp.length() > 13) {//毫秒数超过13位数,直接砍掉后面几位;
            sbTemp.delete(13, sbTemp.length());
        }
        return sbTemp.toString();
    }

    public static String joinCharArrays(char[] data1, char[] data2) {
        String partCd = null;
        // Only two arrays of exactly three chars are joined, so "abc" and "def" give "abcdef".
        // Anything else, null included, returns null.
        if (data1 != null && data1.length == 3 && data2 != null && data2.length == 3) {
            char[] destineCode = new char[data1.length + data2.length];
            System.arraycopy(data1, 0, destineCode, 0, data1.length);
            System.arraycopy(data2, 0, destineCode, data1.length, data2.length);

            partCd = new String(destineCode);
        }
        return partCd;
    }
}
