/*
 * Shows the privacy policy page by handing its title and body string resources to TextActivity.
 */
package com.jalsaria.meetingnotes.activity;

import com.jalsaria.meetingnotes.R;

/**
 * 隐私政策
 */
public class PrivacyPolicyActivity extends TextActivity {
    public PrivacyPolicyActivity() {
        super(R.string.privacy_policy, R.string.privacy_policy_content);
    }
}
