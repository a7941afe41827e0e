/*
 * Serializable wrapper holding a single UserInfo. UserInfo is a static nested class, so it can be
 * created without a UserData instance.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class UserData implements Serializable {
    public UserInfo userinfo;

    public static class UserInfo {
        public int id;
        public int user_id;
        public int score;
        public int admin_level;
        /**
         * vip_time is the only long; the other numeric fields are ints, and money stays a String.
         */
        public long vip_time;
        public int viplevel;
        public int parent_id;
        public String username;
        public String nickname;
        public String mobile;
        public String avatar;
        public String token;
        public String money;
        public String bio;
        public String invitation_code;
    }
}
