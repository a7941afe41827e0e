/*
 * Generic envelope for API JSON replies: status code, message, time and typed data.
 */
package com.jalsaria.meetingnotes.http;

/**
 * 接口统一返回格式，code 为 1 表示成功
 */
public class HttpResponse<T> {
    public int code;
    public String msg;
    public String time;
    public T data;
}
