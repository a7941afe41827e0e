/*
 * Serializable update record with a fixed serialVersionUID. Its string fields default to empty
 * rather than null, and version defaults to 0.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name = "";
    public String isOpen = "";   //是否开启
    public String description = ""; //版本内容描述
    public int version;   //版本号
    public String downLoadUrl = ""; //安卓apk下载路径

}
