/*
 * Serializable holder of four string fields, bg, ed, onebest and speaker, all starting null.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

/**
 * 语音转文字结果
 */
public class AudioResult implements Serializable {
    public String bg;
    public String ed;
    public String onebest;
    public String speaker;
}
