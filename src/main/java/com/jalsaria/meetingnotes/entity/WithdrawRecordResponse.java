/*
 * Serializable withdrawal record with string money, handingfee and status fields, an int id and a
 * long createtime.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class WithdrawRecordResponse implements Serializable {
    public String money;
    public String handingfee;
    public String orderid;
    public int id;
    public String type;
    public long createtime;
    public String account;
    public String name;
    public String memo;
    public String status;
}
