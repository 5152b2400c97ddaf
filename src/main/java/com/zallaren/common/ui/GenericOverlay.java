/*
 * Overlay screen that shows the generic_overlay layout and cannot be dismissed with keys. The
 * title comes from the intent's TITLE extra when that extra is not blank. Back presses are
 * ignored, and every key down, key up and long press is reported as handled.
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

public class GenericOverlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.generic_overlay);

        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            String title = parentIntent.getStringExtra("TITLE");
            // A null or blank title leaves the layout's own title text in place.
            if (!AndroidUtils.isBlank(title)) {
                TextView tView = (TextView) findViewById(ViewIds.title_text);
                if (tView != null) {
                    tView.setText(title);
                }
            }
        }

        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                GenericOverlay.this.finish();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // disable back button
        return;
    }

    /**
     * Returning true consumes every key, so none reaches default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Long presses are consumed as well, so no key path reaches the default behavior.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return true;
    }

}
