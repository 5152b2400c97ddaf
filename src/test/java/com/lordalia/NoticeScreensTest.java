package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;
import host.ManagementServer;
import wear.util.NotificationHelper;

/** The agent's one-purpose screens: pending email account, privacy texts and choices, password policy, screen-capture consent. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {
    private static ManagementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ManagementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static final String IMAP = "<Job><Action>1</Action><UserName>%user%</UserName><Password>%pass%</Password>"
            + "<ServerType>1</ServerType><IncomingServerAddress>imap.corp.example</IncomingServerAddress>"
            + "<OutgoingServerAddress>smtp.corp.example</OutgoingServerAddress><SecurityType>SSL</SecurityType>"
            + "<IncomingPort>993</IncomingPort><OutgoingPort>465</OutgoingPort><Signature>Sent from a watch</Signature>"
            + "<EmailAddress>ann@corp.example</EmailAddress></Job>";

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
        // MainFrm opens the form while a configuration is pending (device admin already set up)
        AgentHost.enrol(server);
        DevicePolicyManager dpm = (DevicePolicyManager) AgentHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(AgentHost.app(), NixDeviceAdmin.class));
        NixSettings.instance.setSamActivationCompleted(true);
        AgentHost.launch();
        AddEmailAccountActivity form = Flow.open(AddEmailAccountActivity.class);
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
        String exchange = IMAP.replace("<ServerType>1</ServerType>", "<ServerType>2</ServerType><DomainName>CORP</DomainName>");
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
    public void emailJobPostsTheFormFilledFromItsEntries() throws Exception {
        NixApplication.setServiceProvider(new EnterpriseAgentService2(AgentHost.app(), false));
        // a server of its own: an earlier test's agent may still poll the shared one
        ManagementServer mdm = ManagementServer.start();
        try {
            AgentHost.enrol(mdm);
            ManagementServer.Job job = mdm.addJob("51", "EmailAccountConfiguration", IMAP.replaceAll("</?Job>", ""));
            AgentHost.launch();
            assertTrue(AgentHost.await(() -> "Success".equals(job.ackStatus), 20000));
        } finally {
            NixService.stopPolling();
            mdm.stop();
        }
        Notification notice = shadowOf(AgentHost.app().getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
        assertEquals("Configure you email", shadowOf(notice).getContentText());
        AddEmailAccountActivity form = Robolectric.buildActivity(AddEmailAccountActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        assertEquals(View.GONE, ((View) form.findViewById(R.id.etIncomingServerAddressEmailConfig).getParent()).getVisibility());
        ((EditText) form.findViewById(R.id.etUserNameEmailConfig)).setText("ann");
        ((EditText) form.findViewById(R.id.etPasswordEmailConfig)).setText("Mail#1");
        form.findViewById(R.id.btConfigureEmailConfig).performClick();
        assertEquals("Failed to configure email", ShadowToast.getTextOfLatestToast());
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
    public void passwordPolicyScreenAsksForANewPassword() throws Exception {
        AgentHost.enrol(server);
        AgentHost.launch();
        DevicePolicyManager dpm = (DevicePolicyManager) AgentHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // no active admin: nothing to enforce, the screen closes
        new NixDeviceAdmin().onPasswordExpiring(AgentHost.app(), new Intent());
        assertTrue(Flow.open(PwdPolicyEnforce.class).isFinishing());

        shadowOf(dpm).setActiveAdmin(new ComponentName(AgentHost.app(), NixDeviceAdmin.class));
        shadowOf(dpm).setActivePasswordSufficient(false);
        new NixDeviceAdmin().onPasswordExpiring(AgentHost.app(), new Intent());
        PwdPolicyEnforce screen = Flow.open(PwdPolicyEnforce.class);
        assertFalse(screen.isFinishing());
        assertTrue(((TextView) screen.findViewById(R.id.textView1)).getText().toString().contains("expire"));
        screen.onSetPwdButtonClick(null);
        Flow.startedAction(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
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
