/*
 * Shows the help page by handing its title and body string resources to TextActivity.
 */
package com.jalsaria.meetingnotes.activity;

import com.jalsaria.meetingnotes.R;

/**
 * 帮助
 */
public class HelpActivity extends TextActivity {
    public HelpActivity() {
        super(R.string.help, R.string.help_content);
    }
}
