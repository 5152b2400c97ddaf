package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;

import com.zallaren.common.tool.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;

/** Notify on exit: through the agent (MDM) and by mail to an address that is checked. */
@RunWith(RobolectricTestRunner.class)
public class NotifyOnExitTest {

    private static void answerMail(CheckBoxPreference mail, String address) {
        mail.setChecked(false);
        mail.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AgentHost.pump(50);
    }

    @Test
    public void mdmAndMailNotification() {
        Robolectric.buildActivity(NotifyOnExit.class).setup();
        NotifyOnExit.NotifyPreferencesFragment fragment = NotifyOnExit.getFragment();
        CheckBoxPreference mdm = fragment.findPreference("notifythroughmdm");
        CheckBoxPreference mail = fragment.findPreference("notifythroughmail");
        assertTrue(mdm.isEnabled());
        mdm.performClick();
        assertTrue(mdm.isChecked());
        // unlicensed (trial) agent: the licence gate reports both channels off
        assertFalse(SettingsStore.isNotifyThroughMdm());

        answerMail(mail, "admin@example.com");
        assertTrue(mail.isChecked());
        assertFalse(SettingsStore.isNotifyThroughMail());

        answerMail(mail, "admin-at-example");
        assertFalse(mail.isChecked());
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
    }
}
