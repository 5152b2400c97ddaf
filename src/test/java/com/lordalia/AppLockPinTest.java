package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.device.AppListManager;
import app.device.LauncherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;

/** The app-lock PIN: changing it on SetAppLockPINFrm and unlocking a blocked app on ApplicationFrm. */
@RunWith(RobolectricTestRunner.class)
public class AppLockPinTest {

    @Before
    public void setUp() {
        NixService.setupHandler();
        NixSettings.setAppLockPin("0000");
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void pinChangeNeedsTheCurrentPinAndAMatchingConfirmation() {
        SetAppLockPINFrm screen = Robolectric.buildActivity(SetAppLockPINFrm.class).setup().get();
        type(screen, R.id.editTextPINCurr, "1111");
        type(screen, R.id.editTextPIN, "4321");
        type(screen, R.id.editTextPIN1, "4321");
        screen.findViewById(R.id.acceptbutton).performClick();
        AgentHost.pump(50);
        assertEquals("Invalid current PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("0000", NixSettings.getAppLockPin());

        type(screen, R.id.editTextPINCurr, "0000");
        type(screen, R.id.editTextPIN1, "4322");
        screen.findViewById(R.id.acceptbutton).performClick();
        AgentHost.pump(50);
        assertEquals("PINs don't match", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.editTextPIN1, "4321");
        screen.findViewById(R.id.acceptbutton).performClick();
        AgentHost.pump(50);
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast());
        assertEquals("4321", NixSettings.getAppLockPin());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blockedAppUnlocksOnlyWithThePin() {
        NixSettings.setAppLockPin("AbC1");
        AppListManager.settings = AccessPolicy.BLOCK;
        // the watchdog's call for a blocked app
        LauncherUtils.launchApp("com.example.blocked");
        Intent lock = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(ApplicationFrm.class.getName(), lock.getComponent().getClassName());
        ApplicationFrm screen = Robolectric.buildActivity(ApplicationFrm.class, lock).setup().get();

        type(screen, R.id.appLockPin, "abc2");
        screen.onUnlockButtonClick(null);
        AgentHost.pump(50);
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertNotEquals(AccessPolicy.ALLOW, AppListManager.settings);

        type(screen, R.id.appLockPin, "abc1");
        screen.onUnlockButtonClick(null);
        assertEquals(AccessPolicy.ALLOW, AppListManager.settings);
        assertTrue(screen.isFinishing());
    }
}
