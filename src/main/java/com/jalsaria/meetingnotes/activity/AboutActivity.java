/*
 * Shows the about page by handing its title and body string resources to TextActivity.
 */
package com.jalsaria.meetingnotes.activity;

import com.jalsaria.meetingnotes.R;

/**
 * 关于我们
 */
public class AboutActivity extends TextActivity {
    public AboutActivity() {
        super(R.string.about, R.string.about_content);
    }
}
