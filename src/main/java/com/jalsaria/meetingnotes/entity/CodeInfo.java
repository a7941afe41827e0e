/*
 * Non-serializable holder of eight public string fields, ids included, all starting null.
 */
package com.jalsaria.meetingnotes.entity;

public class CodeInfo {
    public String id;
    public String name;
    public String level;
    public String pid;
    public String area_id;
    public String type;
    public String city_id;
    public String province_id;
}
