/*
 * Serializable holder of twenty string fields for one order: identifiers, amounts, payment type
 * and method, status and time fields. Every value is a String, amounts and times included, so any
 * number must be parsed before doing arithmetic on it.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class OrderListResponse implements Serializable {
    public String id;
    public String order_sn;
    public String user_id;
    public String amount;
    public String createtime;
    public String type;
    public String method;
    public String params;
    public String status;
    public String paytype;
    public String vip_id;
    public String nums;
    public String outamount;
    public String payamount;
    public String deduct_amount;
    public String viptype;
    public String memo;
    public String paytime;
    public String updatetime;
    public String deletetime;
}
