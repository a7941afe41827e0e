/*
 * Shows the user settings screen by inflating its layout; it has no other behavior of its own.
 */
package com.jalsaria.meetingnotes.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalsaria.meetingnotes.R;

public class UserSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
    }
}
