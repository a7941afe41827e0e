/*
 * Serializable holder with the same five string fields as DeleteFileInfo: id, url, fullurl,
 * filename and status.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class DownloadFileResponse implements Serializable{
    public String id;
    public String url;
    public String fullurl;
    public String filename;
    public String status;
}
