/*
 * Serializable set of seven strings for a WeChat Pay prepay call. packageStr defaults to
 * "Sign=WXPay" and the other fields start null.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

/**
 * 微信支付预支付参数
 */
public class PrepayResult implements Serializable {
    public String appid;//APPID
    public String noncestr;//随机字符串
    public String partnerid;
    public String prepayid;//预支付交易会话ID
    public String packageStr = "Sign=WXPay";//固定值Sign=WXPay
    public String timestamp;
    public String sign;
}
