package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;

import com.lordalia.NixSettings;
import com.zallaren.common.tool.SettingsStore;

import host.ActivationServer;
import host.AgentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import res.StringIds;
import res.ViewIds;

/** Licence screens against the activation-server stand-in, which refuses every licence request. */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {

    private ActivationServer server;
    private SettingsStore prefs;

    @Before
    public void setUp() throws Exception {
        server = ActivationServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileWriter kernel = new FileWriter(new File(Environment.getExternalStorageDirectory(), "kernel.sys"))) {
            kernel.write(server.baseUrl());
        }
        NixSettings.initialize2(AgentHost.app());
        prefs = LicenseKeyInfo.prefs = ImportExportSettings.settingsManager;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    private static void typeActivationCode(LicenseKeyInfo screen, Preference activate, String code) {
        // Robolectric's showDialog prepares (here: starts the activation thread) only a dialog it creates
        screen.removeDialog(LicenseKeyInfo.LICENSE_FILE_DOWNLOAD_PROGRESS);
        activate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.activationCodeInput)).setText(code);
        dialog.findViewById(ViewIds.okButton).performClick();
    }

    private static String resultDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(ViewIds.dialogMessage);
        return message == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(ViewIds.dialogTitle)).getText() + ": " + message.getText();
    }

    @Test
    public void licenceScreenShowsUnlicensedStateAndTheServersRefusalOfEachCode() {
        LicenseKeyInfo screen = Robolectric.buildActivity(LicenseKeyInfo.class).setup().get();
        AgentHost.pump(200);
        LicenseKeyInfo.ActivationFragment fragment = LicenseKeyInfo.getFragment();
        assertEquals("Unlicensed", fragment.findPreference(screen.getString(StringIds.signedPreferenceKey)).getSummary());
        Preference activate = fragment.findPreference("activate");
        assertTrue(activate.isEnabled());
        assertFalse(fragment.findPreference("deactivate").isEnabled());

        typeActivationCode(screen, activate, "");
        assertEquals("Please enter activation code", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received.isEmpty());

        typeActivationCode(screen, activate, "111111");
        assertTrue(AgentHost.await(() -> resultDialogText().contains("111111"), 10000));
        assertEquals("Activation: Activation code 111111 is not valid Error code: 1001", resultDialogText());
        String request = server.received("activatedevice.ashx").get(0);
        assertTrue(request, request.contains("<ActivationCode>111111</ActivationCode>") && request.contains("<Product>8</Product>"));

        ShadowDialog.getLatestDialog().dismiss();
        typeActivationCode(screen, activate, "222222");
        assertTrue(AgentHost.await(() -> resultDialogText().contains("222222"), 10000));
        assertEquals("Activation: Activation code 222222 is not valid Error code: 1001", resultDialogText());

        // the server's "issue sent by mail" code has its own dialog
        server.errorCode = "20000427";
        ShadowDialog.getLatestDialog().dismiss();
        typeActivationCode(screen, activate, "333333");
        assertTrue(AgentHost.await(() -> alertMessage().equals(LicenseKeyInfo.getIssueMessage()), 10000));

        // nothing was activated: the screen stays unlicensed
        assertEquals("", prefs.getActivationCode());
        assertTrue(prefs.isDeviceAdmin());
        assertTrue(activate.isEnabled());
    }

    @Test
    public void deactivationTakesTheLicenceFilePathWithoutCodeAndShowsTheServersRefusalWithOne() {
        prefs.setBuildVersion("B-1");
        LicenseKeyInfo screen = Robolectric.buildActivity(LicenseKeyInfo.class).setup().get();
        AgentHost.pump(200);
        Preference deactivate = LicenseKeyInfo.getFragment().findPreference("deactivate");
        deactivate.getOnPreferenceClickListener().onPreferenceClick(deactivate);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.okButton).performClick();
        assertTrue(AgentHost.await(() -> resultDialogText().equals("Deactivation: License deactivated successfully"), 10000));
        assertEquals("", prefs.getBuildVersion());
        assertTrue(server.received.isEmpty());

        // with an activation code the server is asked, and its refusal is what the screen is told
        List<Message> told = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(Message.obtain(msg));
            }
        };
        app.util.ActivationClient.deactivateDevice("444444", screen, prefs,
                new LicenseFileCallback(new LicenseFileThread(screen, handler)));
        AgentHost.pump(100);
        assertEquals(1, told.get(0).what);
        assertEquals("Activation code 444444 is not active on this device Error code: 1002", told.get(0).obj);
        assertEquals(2, told.get(1).what);
        assertEquals("ERROR", screen.result);
    }

    @Test
    public void trialSignUpChecksTheFormAndShowsTheRefusal() {
        SubscriberDetail screen = Robolectric.buildActivity(SubscriberDetail.class).setup().get();
        screen.findViewById(ViewIds.registerButton).performClick();
        assertEquals(View.VISIBLE, screen.companyError.getVisibility());
        ((EditText) screen.findViewById(ViewIds.companyField)).setText("Acme");
        ((EditText) screen.findViewById(ViewIds.emailField)).setText("not-an-address");
        screen.findViewById(ViewIds.registerButton).performClick();
        assertEquals(View.VISIBLE, screen.emailError.getVisibility());
        assertTrue(server.received.isEmpty());

        ((EditText) screen.findViewById(ViewIds.emailField)).setText("ops@acme.test");
        ((EditText) screen.findViewById(ViewIds.mobileField)).setText("5550100");
        screen.findViewById(ViewIds.registerButton).performClick();
        assertTrue(AgentHost.await(() -> alertMessage().contains("ops@acme.test"), 10000));
        assertEquals("No trial licence is available for ops@acme.test Error code: 1003", alertMessage());
        assertTrue(server.received("Trialsignup.ashx").get(0).contains("<CompanyName>Acme</CompanyName>"));

        // the mailed-issue code is not shown: the screen's own message is
        server.errorCode = "20000427";
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.findViewById(ViewIds.registerButton).performClick();
        assertTrue(AgentHost.await(() -> alertMessage().equals(screen.getString(StringIds.defaultErrorMessage)), 10000));
        assertEquals("", prefs.getActivationCode());
    }

    @Test
    public void purchaseAsksForTheProductAndActivationCodeIsRefused() {
        SurePurchase screen = Robolectric.buildActivity(SurePurchase.class).setup().get();
        screen.findViewById(ViewIds.purchaseButton).performClick();
        AgentHost.pump(100);
        assertEquals("Please enter organization name", alertMessage());

        ((EditText) screen.findViewById(ViewIds.organizationInput)).setText("Acme");
        ((EditText) screen.findViewById(ViewIds.emailInput)).setText("ops@acme.test");
        ((EditText) screen.findViewById(ViewIds.phoneInput)).setText("5550100");
        screen.findViewById(ViewIds.purchaseButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AgentHost.await(() -> alertMessage().startsWith("Nothing is purchased"), 10000));
        assertEquals("Nothing is purchased for product 8", alertMessage());
        assertTrue(server.received("getskubypid.ashx").get(0).contains("OrgName=Acme"));

        // "enter activation code": empty is checked, a code goes to the server and is refused
        for (String code : new String[] {"", "555555"}) {
            screen.findViewById(ViewIds.activateText).performClick();
            AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(enter).getView()).setText(code);
            enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AgentHost.pump(50);
        }
        assertEquals("Invalid Activation code!", ShadowToast.getTextOfLatestToast());
        assertTrue(AgentHost.await(() -> alertMessage().contains("555555"), 10000));
        assertEquals("Activation code 555555 is not valid Error code: 1001", alertMessage());
        assertEquals("", prefs.getActivationCode());
    }

    @Test
    public void gracePeriodShowsItsDialogsAndNoRenewKeyPasses() {
        Robolectric.buildActivity(GracePeriodActivity.class).setup();
        AlertDialog grace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Grace Period", String.valueOf(shadowOf(grace).getTitle()));
        assertFalse(alertMessage().contains("$APP_NAME$"));

        Intent renew = new Intent(AgentHost.app(), GracePeriodActivity.class).putExtra("DIALOG_TYPE", 1);
        for (String key : new String[] {"", "ABCD-1234"}) {
            Robolectric.buildActivity(GracePeriodActivity.class, renew).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Renew License", String.valueOf(shadowOf(dialog).getTitle()));
            findEdit(dialog.getWindow().getDecorView()).setText(key);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals("RenewKey cannot be empty.", ShadowToast.getTextOfLatestToast());
        Intent first = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(1, first.getIntExtra("DIALOG_TYPE", 0));
        assertTrue(AgentHost.await(() -> shadowOf(AgentHost.app()).peekNextStartedActivity() != null, 5000));
        Intent error = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(2, error.getIntExtra("DIALOG_TYPE", 0));
        assertEquals("", prefs.getReleaseVersion());

        Robolectric.buildActivity(GracePeriodActivity.class, error).setup();
        assertEquals("License Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("The license could not be verified. Error code: UNKNOWN", alertMessage());
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
