/*
 * Serializable holder of status and type strings plus an int page that defaults to 0.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class OrderListParams implements Serializable {
    public String status;
    public String type;
    public int page;
}
