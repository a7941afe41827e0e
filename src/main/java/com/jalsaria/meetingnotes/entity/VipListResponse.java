/*
 * Serializable holder of nine string fields for one list entry, prices and discount included.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class VipListResponse implements Serializable {
    public String id;
    public String img_url;
    public String name;
    public String discount;
    public String original_price;
    public String vipmoney;
    public String state;
    public String createtime;
    public String viptoday;
}
