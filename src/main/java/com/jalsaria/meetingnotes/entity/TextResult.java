/*
 * Serializable holder whose words_result lists TextInfo entries, each with a single words string.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 图片转文字结果
 */
public class TextResult implements Serializable {
    public List<TextInfo> words_result;

    public class TextInfo {
        public String words;
    }
}
