/*
 * Serializable holder of money, account and name strings, filled by MoneyFragment.withdraw.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;

public class WithdrawParams implements Serializable {
    public String money;
    public String account;
    public String name;
}
