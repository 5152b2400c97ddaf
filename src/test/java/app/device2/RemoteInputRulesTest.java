package app.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lordalia.NixSettings;

import app.remotehelper.RemoteHelper;
import app.services.RemoteScreenSize;
import app.services.ScreenUtils;
import geometry.Point2;
import host.AgentHost;
import remote.touch.CalibrationResult;
import remote.touch.TouchEventHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules remote input rests on: key mapping, frame scaling, calibration outcomes, upload ranges. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputRulesTest {

    @Before
    public void setUp() {
        NixSettings.initialize2(AgentHost.app());
    }

    @After
    public void tearDown() {
        KeyCodeMapper.capsLock = false;
        KeyCodeMapper.shiftLock = false;
    }

    @Test
    public void charactersMapToKeysAndLocksDecideLetterCase() {
        assertEquals(KeyEvent.KEYCODE_ENTER, KeyCodeMapper.mapCodeToKeyCode('\r'));
        assertEquals(KeyEvent.KEYCODE_DEL, KeyCodeMapper.mapCodeToKeyCode(127));
        assertEquals(KeyEvent.KEYCODE_ESCAPE, KeyCodeMapper.mapCodeToKeyCode(27));
        assertEquals(-1, KeyCodeMapper.mapCodeToKeyCode(1));
        assertEquals(-1, KeyCodeMapper.mapCodeToKeyCode(150));
        assertEquals(KeyEvent.KEYCODE_A, KeyCodeMapper.mapCodeToKeyCode('A'));
        assertEquals(KeyEvent.KEYCODE_A, KeyCodeMapper.mapCodeToKeyCode('a'));
        assertEquals(KeyEvent.KEYCODE_1, KeyCodeMapper.mapCodeToKeyCode('!'));
        assertEquals(KeyEvent.KEYCODE_SEMICOLON, KeyCodeMapper.mapCodeToKeyCode(':'));
        assertEquals(0, KeyCodeMapper.mapCodeToKeyCode('é'));

        KeyCodeMapper.capsLock = true;
        assertTrue(KeyCodeMapper.isUppercaseInput('a'));
        assertTrue(KeyCodeMapper.isUppercaseInput('1'));
        KeyCodeMapper.shiftLock = true;
        assertFalse(KeyCodeMapper.isUppercaseInput('a'));
        assertTrue(KeyCodeMapper.isUppercaseInput('1'));
        KeyCodeMapper.capsLock = false;
        assertTrue(KeyCodeMapper.isUppercaseInput('Z'));
        assertFalse(KeyCodeMapper.isUppercaseInput('1'));
    }

    @Test
    public void framesShrinkByWholeStepsOfTheLimit() {
        assertEquals(new Point2(800, 360), ScreenUtils.scaleToFit(new Point2(2400, 1080)));
        assertEquals(new Point2(853, 480), ScreenUtils.scaleToFit(new Point2(1280, 720)));
        assertEquals(new Point2(800, 400), ScreenUtils.scaleToFit(new Point2(4000, 2000)));
        RemoteScreenSize size = new RemoteScreenSize(2400, 1080, 1, 480);
        assertEquals(3.0f, size.getWidthScaleRatio(), 0.001f);
        assertEquals(270, size.getDegreeRotation());

        AgentHost.app().getSharedPreferences("NixSettings.xml", 0).edit().putBoolean("IgnoreImageScaleDown", true).commit();
        assertEquals(new Point2(2400, 1080), ScreenUtils.scaleToFit(new Point2(2400, 1080)));
    }

    @Test
    public void calibrationTouchTellsScaleAndTranslate() {
        // 800x1600 scales by 2 to 400x800; the expected landing point is a quarter: (200, 400)
        ScreenUtils.setCurrentSize(new RemoteScreenSize(800, 1600, 0, 320));
        Bundle injected = new Bundle();
        injected.putInt("x", 100);
        injected.putInt("y", 200);
        TouchEventHandler handler = new TouchEventHandler(AgentHost.app(), injected);
        assertEquals("false,false", touch(handler, 200, 400));
        assertEquals("true,false", touch(handler, 100, 200));
        assertEquals("false,true", touch(handler, 400, 200));   // x / 2, y * 2
        assertEquals("true,true", touch(handler, 200, 100));    // translated, then scaled
        assertEquals("false,false", touch(handler, 203, 397));  // near the expected point
        assertEquals("true,false", touch(handler, 110, 190));   // closest when scaled
        assertNull(handler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 400, 0)));
        // without a session there is nobody to inject the click
        assertFalse(handler.startInjection());
    }

    private static String touch(TouchEventHandler handler, float x, float y) {
        CalibrationResult r = handler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return r.toString();
    }

    @Test
    public void uploadRangesFollowHttpByteRanges() {
        assertArrayEquals(new long[]{0, 99, 200}, RemoteHelper.parseRange(null, 100));
        assertArrayEquals(new long[]{10, 19, 206}, RemoteHelper.parseRange("bytes=10-19", 100));
        assertArrayEquals(new long[]{90, 99, 206}, RemoteHelper.parseRange("bytes=-10", 100));
        assertArrayEquals(new long[]{50, 99, 206}, RemoteHelper.parseRange("bytes=50-", 100));
        assertArrayEquals(new long[]{0, 99, 416}, RemoteHelper.parseRange("bytes=0-1,5-6", 100));
        assertArrayEquals(new long[]{0, 99, 416}, RemoteHelper.parseRange("bytes=200-", 100));
    }
}
