/*
 * Joins the first candidate word of each ws segment in a dictation result JSON.
 */
package com.jalsaria.meetingnotes.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    /**
     * 听写结果：ws 中每段取第一个候选词 cw[0].w 拼接
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                ret.append(items.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            // On malformed input the error is printed and the words joined so far are returned. A
            // bad segment truncates the result, and input that can't be parsed at all gives an
            // empty string.
            e.printStackTrace();
        }
        return ret.toString();
    }
}
