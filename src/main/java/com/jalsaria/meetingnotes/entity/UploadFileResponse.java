/*
 * Serializable wrapper of an upload result: code, msg, time and a data object with url, fullurl
 * and filename, plus playtime_seconds and filesize as ints.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class UploadFileResponse implements Serializable{
    /**
     * Package-private, unlike the other fields, so code outside this package cannot read it.
     */
    int code;
    public String msg;
    public String time;
    public UploadFileResponseInfo data;

    public class UploadFileResponseInfo{
        public String url;
        public String fullurl;
        public String filename;
        public int playtime_seconds;
        public int filesize;
    }
}
