/*
 * Serializable holder of three strings: content, outType and filePath.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class JsonContent implements Serializable{
    public String content;
    public String outType;
    public String filePath;
}
