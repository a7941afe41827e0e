/*
 * Serializable holder of four public fields, with pid preset to 80001, rate to 16000, and format
 * and speech_url starting null.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

/**
 * 语音识别接口参数
 */
public class AudioParams implements Serializable {
    public int pid = 80001;//音频识别模型
    public String format;//音频格式
    public int rate = 16000;
    public String speech_url;
}
