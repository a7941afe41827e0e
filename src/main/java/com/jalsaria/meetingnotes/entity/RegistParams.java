/*
 * Serializable holder of six string fields: mobile, account, password, captcha, share_code and
 * code.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class RegistParams implements Serializable {
    public String mobile;
    public String account;
    public String password;
    public String captcha;
    public String share_code;
    public String code;
}
