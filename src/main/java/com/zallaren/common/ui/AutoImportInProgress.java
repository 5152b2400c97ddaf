/*
 * Shows a progress screen, also over the lock screen, that consumes every key event and ignores
 * Back and outside touches, so the user cannot leave it and it never finishes itself.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import res.LayoutIds;

public class AutoImportInProgress extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(LayoutIds.autoImportInProgress);
        // setFinishOnTouchOutside exists only from API 11 onward.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so no default key action runs.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        //never finish this activity
    }

}
