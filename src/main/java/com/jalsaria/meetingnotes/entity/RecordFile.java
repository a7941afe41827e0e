/*
 * Serializable description of a recorded file. All seven fields are strings, so duration, size and
 * lastModified must be parsed before any arithmetic.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class RecordFile implements Serializable {
    public String fileName;
    public String fileDuration;
    public String filePath;
    public String parentPath;
    public String fileSize;
    public String lastModified;
    public String fileContent;
}
