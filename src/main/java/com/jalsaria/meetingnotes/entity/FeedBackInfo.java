/*
 * Serializable holder of six string fields that pair a user id and name with a comment, phone and
 * createtime.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class FeedBackInfo implements Serializable {
    public String id;
    public String user_id;
    public String username;
    public String comment;
    public String phone;
    public String createtime;
}
