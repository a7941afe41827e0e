/*
 * Parses text to a double, returning 0 whenever parsing throws, null included.
 */
package com.jalsaria.meetingnotes.util;

public class StringUtils {
    /**空或非数字时为 0*/
    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
