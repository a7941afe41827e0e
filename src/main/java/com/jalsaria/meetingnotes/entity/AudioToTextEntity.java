/*
 * Serializable wrapper whose single data field holds an AudioToTextInfo with url, fullurl,
 * filename, filesize and playtime_seconds, all kept as strings.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class AudioToTextEntity implements Serializable{
    public AudioToTextInfo data;
    public class AudioToTextInfo implements Serializable{
        public String url;
        public String fullurl;
        public String filename;
        public String filesize;
        public String playtime_seconds;
    }
}
