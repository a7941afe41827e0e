/*
 * Formats timestamps with SimpleDateFormat in the China locale and the device's default time zone.
 * Each call builds a new formatter, so no formatter instance is shared between threads.
 */
package com.jalsaria.meetingnotes.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**当前时间，如 2022-11-17 09:30:05*/
    public static String getTime() {
        return format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    /**当天日期，如 2022-11-17*/
    public static String getCurrentDay() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    /**可用于文件名的当前时间，如 20221117093005*/
    public static String toShortDateString() {
        return format("yyyyMMddHHmmss", System.currentTimeMillis());
    }

    /**毫秒数转为 天:时:分:秒，如 90061000 为 1天1小时1分1秒*/
    public static String millisecondsConvertToDHMS(long ms) {
        // The sub-second remainder is dropped, so 1999 ms counts as 1 second.
        long seconds = ms / 1000;
        return String.format(Locale.CHINA, "%d天%d小时%d分%d秒",
                seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**毫秒时间戳，如 2022-11-17 09:30*/
    public static String getLastModified(long ms) {
        return format("yyyy-MM-dd HH:mm", ms);
    }
}
