package com.zallaren.common.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AgentHost;
import res.ViewIds;

/** The warning screen lists the USB-debugging warning only while USB debugging is on. */
@RunWith(RobolectricTestRunner.class)
public class WarningPreferenceTest {

    private static PreferenceFragmentCompat open(int adbEnabled) {
        Settings.Secure.putInt(AgentHost.app().getContentResolver(), Settings.Global.ADB_ENABLED, adbEnabled);
        WarningPreference screen = Robolectric.buildActivity(WarningPreference.class).setup().get();
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        return (PreferenceFragmentCompat) fragment;
    }

    @Test
    public void adbWarningFollowsUsbDebugging() {
        assertNotNull(open(1).findPreference("adbWarning"));
        assertNull(open(0).findPreference("adbWarning"));
    }
}
