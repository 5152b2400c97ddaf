/*
 * Short-lived activity that shows over the lock screen and dismisses the keyguard, makes sure
 * NixService is running, then closes itself.
 */
package com.lordalia.monitor;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lordalia.NixService;

public class NixWakeupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        NixService.ensureStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing in onResume closes the activity as soon as it comes to the front. The touch
        // handler closes it as well and consumes the event.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        finish();
        return true;
    }
}
