package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.enterpriseagent.EnterpriseAgentService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;

/** The agent's one-purpose screens: pending email account, privacy texts and choices, password policy, screen-capture consent. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {

    private static final String IMAP = "<Job><JobAction>1</JobAction><JobUserName>%user%</JobUserName><JobPassword>%pass%</JobPassword>"
            + "<JobServerType>1</JobServerType><JobIncomingServerAddress>imap.corp.example</JobIncomingServerAddress>"
            + "<JobOutgoingServerAddress>smtp.corp.example</JobOutgoingServerAddress><JobSecurityType>SSL</JobSecurityType>"
            + "<JobIncomingPort>993</JobIncomingPort><JobOutgoingPort>465</JobOutgoingPort><JobSignature>Sent from a watch</JobSignature>"
            + "<JobEmailAddress>ann@corp.example</JobEmailAddress></Job>";

    @Test
    public void pendingEmailAccountAsksOnlyForPlaceholders() throws Exception {
        NixService.setupHandler();
        final Bundle[] taken = {null};
        NixApplication.setServiceProvider(new EnterpriseAgentService2(AgentHost.app(), true) {
            @Override
            public void updateConfig(Bundle account) {
                taken[0] = account;
            }
        });
        NixSettings.setEmailAccountConfiguration(IMAP);
        AddEmailAccountActivity form = Robolectric.buildActivity(AddEmailAccountActivity.class).setup().get();
        View userRow = (View) form.findViewById(R.id.etUserNameEmailConfig).getParent();
        View incomingRow = (View) form.findViewById(R.id.etIncomingServerAddressEmailConfig).getParent();
        assertEquals(View.VISIBLE, userRow.getVisibility());
        assertEquals(View.GONE, incomingRow.getVisibility());

        form.findViewById(R.id.btConfigureEmailConfig).performClick();
        assertEquals("User name should not be empty", ShadowToast.getTextOfLatestToast());
        assertNull(taken[0]);
        ((EditText) form.findViewById(R.id.etUserNameEmailConfig)).setText("ann");
        ((EditText) form.findViewById(R.id.etPasswordEmailConfig)).setText("Mail#1");
        form.findViewById(R.id.btConfigureEmailConfig).performClick();
        assertEquals("Email configured successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("ann", taken[0].getString("JobUserName"));
        assertEquals("imap.corp.example", taken[0].getString("JobIncomingServerAddress"));
        assertNull(NixSettings.getEmailAccountConfiguration());
        assertTrue(form.isFinishing());
    }

    @Test
    public void emailAccountIsKeptWhenTheDeviceCannotTakeIt() {
        NixApplication.setServiceProvider(new EnterpriseAgentService2(AgentHost.app(), false));
        String exchange = IMAP.replace("<JobServerType>1</JobServerType>", "<JobServerType>2</JobServerType><JobDomainName>CORP</JobDomainName>");
        NixSettings.setEmailAccountConfiguration(exchange);
        AddEmailAccountActivity form = Robolectric.buildActivity(AddEmailAccountActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etUserNameEmailConfig)).setText("ann");
        ((EditText) form.findViewById(R.id.etPasswordEmailConfig)).setText("Mail#1");
        form.findViewById(R.id.btConfigureEmailConfig).performClick();
        assertEquals("Failed to configure email", ShadowToast.getTextOfLatestToast());
        assertEquals(exchange, NixSettings.getEmailAccountConfiguration());
        assertFalse(form.isFinishing());
    }

    @Test
    public void privacyTextsAndChoices() {
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        CharSequence text = ((TextView) policy.findViewById(R.id.locationTextView)).getText();
        assertEquals(1, ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length);
        policy.findViewById(R.id.accept_button).performClick();
        assertTrue(policy.isFinishing());

        Robolectric.buildActivity(UserPrivacy.class).setup();
        UserPrivacy.PrivacyPreferenceFragment page = UserPrivacy.getFragment();
        CheckBoxPreference remote = page.findPreference("allowUnattendedRSPreference");
        boolean before = SettingsStore.isUnattendedRemoteSupport();
        remote.performClick();
        assertEquals(!before, SettingsStore.isUnattendedRemoteSupport());
        CheckBoxPreference downloads = page.findPreference("downloadNotificationPreference");
        boolean notify = NixSettings.isDownloadNotification();
        downloads.performClick();
        assertEquals(!notify, NixSettings.isDownloadNotification());
    }

    @Test
    public void passwordPolicyScreenAsksForANewPassword() {
        NixService.setupHandler();
        DevicePolicyManager dpm = (DevicePolicyManager) AgentHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // no active admin: nothing to enforce, the screen closes
        Intent expiring = new Intent(AgentHost.app(), PwdPolicyEnforce.class).putExtra("type", "expiring");
        assertTrue(Robolectric.buildActivity(PwdPolicyEnforce.class, expiring).setup().get().isFinishing());

        shadowOf(dpm).setActiveAdmin(new ComponentName(AgentHost.app(), NixDeviceAdmin.class));
        shadowOf(dpm).setActivePasswordSufficient(false);
        PwdPolicyEnforce screen = Robolectric.buildActivity(PwdPolicyEnforce.class, expiring).setup().get();
        assertFalse(screen.isFinishing());
        assertTrue(((TextView) screen.findViewById(R.id.textView1)).getText().toString().contains("expire"));
        screen.onSetPwdButtonClick(null);
        AgentHost.pump(50);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(AgentHost.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void screenCaptureConsentAsksOnceAndCloses() {
        NixApplication.setServiceProvider(new EnterpriseAgentService2(AgentHost.app(), false));
        ActivityController<RemoteControlLollipopAlert> controller = Robolectric.buildActivity(RemoteControlLollipopAlert.class).setup();
        RemoteControlLollipopAlert alert = controller.get();
        View button = Flow.withText(alert.getWindow().getDecorView(), "Allow screen capture");
        alert.showChooser(button);
        assertFalse(button.isEnabled());
        Intent consent = shadowOf(alert).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        shadowOf(alert).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertTrue(alert.isFinishing());
    }
}
