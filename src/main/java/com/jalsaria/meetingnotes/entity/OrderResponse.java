/*
 * Serializable holder of twelve string fields for an order, including order_sn, amount, status and
 * paytype, plus useragent and ip.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class OrderResponse implements Serializable {
    public String user_id;
    public String order_sn;
    public String type;
    public String method;
    public String amount;
    public String status;
    public String memo;
    public String paytype;
    public String createtime;
    public String updatetime;
    public String useragent;
    public String ip;
}
