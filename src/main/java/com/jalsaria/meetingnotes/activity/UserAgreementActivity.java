/*
 * Shows the user agreement page by handing its title and body string resources to TextActivity.
 */
package com.jalsaria.meetingnotes.activity;

import com.jalsaria.meetingnotes.R;

/**
 * 用户协议
 */
public class UserAgreementActivity extends TextActivity {
    public UserAgreementActivity() {
        super(R.string.user_agreement, R.string.user_agreement_content);
    }
}
