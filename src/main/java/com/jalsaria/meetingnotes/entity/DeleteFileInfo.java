/*
 * Serializable holder of five string fields: id, url, fullurl, filename and status.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class DeleteFileInfo implements Serializable {
    public String id;
    public String url;
    public String fullurl;
    public String filename;
    public String status;
}
