package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;

/** Connection settings: the network type the agent may use and the restart-on-connectivity-loss timeout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {

    private static Dialog click(Preference preference) {
        preference.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void typeAndRestartTimeoutAreStored() {
        NixSettings.setConnectionType(0);
        Robolectric.buildActivity(ConnectionSettings.class).setup();
        ConnectionSettings.ConnectionSettingsFragment page = ConnectionSettings.getFragment();
        Preference type = page.findPreference("connectionType");
        assertEquals("Any network", type.getSummary());

        Dialog dialog = click(type);
        // no phone permission: no phone identity, so mobile data cannot be chosen
        assertFalse(dialog.findViewById(R.id.mobiledata).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.simsupport).getVisibility());
        dialog.findViewById(R.id.wifitype).performClick();
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals(1, NixSettings.getConnectionType());
        assertEquals("Wifi network", type.getSummary());

        Preference restart = page.findPreference("restartOnConnectvtyLoss");
        dialog = click(restart);
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText("");
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals("Connection timeout cann't be empty", ShadowToast.getTextOfLatestToast());
        dialog = click(restart);
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText("5");
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals(5, NixSettings.getRestartAfterTimeout());
        assertEquals("Nix will restart once it goes offline for 5 mins", restart.getSummary());
        dialog = click(restart);
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText("99999999999"); // beyond an int
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals(5, NixSettings.getRestartAfterTimeout());
        assertEquals(5, NixSettings.getRestartConnectionTimeout());
    }

    @Test
    public void networkIsAllowedOnlyOnTheChosenType() {
        ConnectivityManager cm = (ConnectivityManager) AgentHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NixSettings.setConnectionType(1);
        assertTrue(ConnectionSettings.isNetworkAllowed());
        NixSettings.setConnectionType(2);
        assertFalse(ConnectionSettings.isNetworkAllowed());

        // the agent runs on Wi-Fi only while "mobile data only" is chosen: it is stopped
        NixService.setupHandler();
        NixService.isNixStarted = true;
        ConnectionSettings.applyNetworkPolicy();
        assertFalse(NixService.isNixStarted);
        NixSettings.setConnectionType(0);
        assertTrue(ConnectionSettings.isNetworkAllowed());
    }
}
