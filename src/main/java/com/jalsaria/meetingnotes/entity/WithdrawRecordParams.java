/*
 * Non-serializable holder of a single int page, which defaults to 0.
 */
package com.jalsaria.meetingnotes.entity;

public class WithdrawRecordParams {
    public int page;
}
