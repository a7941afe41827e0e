/*
 * Serializable holder of five string fields: method, timecount, type, vip_id and cz_money.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class OutWardParams implements Serializable {
    public String method;
    public String timecount;
    public String type;
    public String vip_id;
    public String cz_money;
}
