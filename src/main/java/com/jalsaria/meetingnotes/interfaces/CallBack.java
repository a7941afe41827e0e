/*
 * Single-method listener through which a boolean VIP check result is passed back.
 */
package com.jalsaria.meetingnotes.interfaces;

public interface CallBack {
    void isVip(boolean b);
}
