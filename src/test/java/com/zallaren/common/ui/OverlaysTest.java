package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AgentHost;
import res.ViewIds;

/** The blocking screens keep the user in, with their titles; the instruction overlay closes on touch. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, extras.setClass(AgentHost.app(), type)).setup().get();
    }

    /** Back does not close the screen; every key is swallowed. */
    private static void assertBlocks(Activity screen) {
        screen.onBackPressed();
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(ViewIds.title_text)).getText().toString();
    }

    @Test
    public void blockingScreensShowTitlesAndCannotBeLeft() {
        GenericOverlay generic = open(GenericOverlay.class, new Intent().putExtra("TITLE", "Applying policy"));
        assertEquals("Applying policy", title(generic));
        assertBlocks(generic);
        // a blank title keeps the layout's text
        assertTrue(title(open(GenericOverlay.class, new Intent().putExtra("TITLE", " "))).startsWith("Please wait"));

        ExitInProgress exit = open(ExitInProgress.class, new Intent().putExtra("DISABLING_SAMSUNG_FEATURES", "DISABLING_SAMSUNG_FEATURES"));
        assertEquals("Disabling samsung features", title(exit));
        assertBlocks(exit);
        assertTrue(title(open(ExitInProgress.class, new Intent().putExtra("DISABLING_SAMSUNG_FEATURES", "yes"))).startsWith("Exiting"));

        AutoImportInProgress importing = open(AutoImportInProgress.class, new Intent());
        assertTrue((importing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertBlocks(importing);

        DriverSafetyOverlay driving = open(DriverSafetyOverlay.class, new Intent());
        assertTrue(driving.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        driving.onBackPressed();
        assertFalse(driving.isFinishing());
    }

    @Test
    public void instructionsOverlayShowsMessageAndClosesOnTouch() {
        InstructionsOverlay overlay = open(InstructionsOverlay.class, new Intent().putExtra("message", "Tap Settings to continue"));
        assertEquals("Tap Settings to continue", ((TextView) overlay.findViewById(ViewIds.overlayMessage)).getText().toString());
        assertFalse(overlay.isFinishing());
        overlay.findViewById(ViewIds.overlayRoot).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(overlay.isFinishing());
    }
}
