/*
 * Serializable holder of four strings: timecount, content, order_sn and type.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class TempSaveInfo implements Serializable {
    public String timecount;
    public String content;
    public String order_sn;
    public String type;
}
