/*
 * Blocking screen that shows the exit_in_progress layout and cannot be left with keys. Back
 * presses do nothing, and every key down, key up and long press is reported as handled. When the
 * launching intent carries the DISABLING_SAMSUNG_FEATURES extra whose value equals that same key,
 * the title view gets a fixed message.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import app.util.AndroidUtils;

import res.LayoutIds;
import res.ViewIds;

public class ExitInProgress extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.exit_in_progress);
        
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            String title = receivedIntent.getStringExtra("DISABLING_SAMSUNG_FEATURES");
            // isBlank is checked first so a missing extra never reaches equals; the value must
            // match the key exactly, letter case included.
            if (!AndroidUtils.isBlank(title) && title.equals("DISABLING_SAMSUNG_FEATURES")) {
                TextView tView = (TextView) findViewById(ViewIds.title_text);
                if (tView != null) {
                    tView.setText("Disabling samsung features");
                }
            }
        }
        
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ExitInProgress.this.finish();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Overrides the default, so back does not finish this activity.
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks every key as consumed, so no key reaches default handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return true;
    }
}
