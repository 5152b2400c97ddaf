package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.preference.Preference;

import com.zallaren.common.tool.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import host.AgentHost;
import res.StringIds;
import res.ViewIds;

/** Screensaver settings (enable, timeout, what to show) and the screensaver that shows it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {

    private static void setTimeout(String value, int unitId) {
        ScreensaverSettings.getFragment().findPreference("timeout").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.timeoutInput)).setText(value);
        ((RadioGroup) dialog.findViewById(ViewIds.unitSelector)).check(unitId);
        dialog.findViewById(ViewIds.doneButton).performClick();
    }

    private static void choosePath(String path) {
        ScreensaverSettings.getFragment().findPreference("selectScreenSaverImage").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(path);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AgentHost.pump(50);
    }

    private static int screenOffTimeout() {
        return Settings.System.getInt(AgentHost.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void settingsStoreTimeoutAndSource() {
        SettingsStore settings = ImportExportSettings.settingsManager;
        Robolectric.buildActivity(ScreensaverSettings.class).setup();
        Preference timeout = ScreensaverSettings.getFragment().findPreference("timeout");
        ScreensaverSettings.getFragment().findPreference("cbEnableScreensaver").performClick();
        assertTrue(settings.isScreensaverEnabled());
        assertEquals(60000, screenOffTimeout());

        setTimeout("30", ViewIds.unitSeconds);
        assertEquals(30000, settings.getScreensaverTimeout());
        assertEquals(30000, screenOffTimeout());
        assertTrue(timeout.getSummary().toString().contains("30 seconds"));
        setTimeout("2", ViewIds.unitMinutes);
        assertEquals(120000, screenOffTimeout());
        assertTrue(timeout.getSummary().toString().contains("2 minutes"));
        // an empty field is refused
        setTimeout("", ViewIds.unitMinutes);
        assertEquals(AgentHost.app().getString(StringIds.timeoutTooShort), ShadowToast.getTextOfLatestToast());
        assertEquals(120000, settings.getScreensaverTimeout());

        choosePath("http://127.0.0.1/board.html");
        assertEquals("http://127.0.0.1/board.html", settings.getScreensaverSource());
        // a file that is neither image nor video is refused
        choosePath("/sdcard/notes.txt");
        assertEquals(AgentHost.app().getString(StringIds.invalidScreensaverPath), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1/board.html", settings.getScreensaverSource());
    }

    @Test
    public void screensaverShowsImageOrVideoAndClosesOnTouch() throws Exception {
        SettingsStore settings = ImportExportSettings.settingsManager;
        File image = new File(AgentHost.app().getFilesDir(), "saver.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.setScreensaverPath(image.getPath());
        ScreensaverActivity saver = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        ImageView imageView = saver.findViewById(ViewIds.screensaverImageView);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertNotNull(imageView.getDrawable());
        assertEquals(View.GONE, saver.findViewById(ViewIds.screensaverWebView).getVisibility());

        saver.findViewById(ViewIds.screensaverLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(saver.isFinishing());

        // a video file plays in the web view
        settings.setScreensaverPath("/sdcard/clip.mp4");
        saver = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        WebView web = saver.findViewById(ViewIds.screensaverWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, saver.findViewById(ViewIds.screensaverImageView).getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src= \"file:///sdcard/clip.mp4\""));
        assertFalse(saver.isFinishing());
    }
}
