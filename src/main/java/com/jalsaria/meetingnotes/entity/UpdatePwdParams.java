/*
 * Serializable holder of mobile, captcha and newpassword strings.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class UpdatePwdParams implements Serializable {
    public String mobile;
    public String captcha;
    public String newpassword;
}
