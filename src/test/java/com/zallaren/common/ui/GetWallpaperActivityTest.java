package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The wallpaper picker hands the image the user picked to whoever asked for it. */
@RunWith(RobolectricTestRunner.class)
public class GetWallpaperActivityTest {

    @Test
    public void pickedImageReachesTheCallback() {
        final File[] chosen = new File[1];
        GetWallpaperActivity.setCallback(file -> {
            chosen[0] = file;
            return true;
        });
        GetWallpaperActivity picker = Robolectric.buildActivity(GetWallpaperActivity.class).setup().get();
        picker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/beach.jpg")));
        assertEquals(new File("/sdcard/Pictures/beach.jpg"), chosen[0]);
        assertTrue(picker.isFinishing());
    }
}
