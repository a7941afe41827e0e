/*
 * Non-serializable pair of strings giving a file's name and its path.
 */
package com.jalsaria.meetingnotes.entity;

/**
 * 导出文件信息
 */
public class OutFile {
    public String fileName;
    public String filePath;
}
