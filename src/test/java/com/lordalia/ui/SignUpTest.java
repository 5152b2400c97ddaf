package com.lordalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalia.Flow;
import com.lordalia.NixSettings;
import com.lordalia.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AgentHost;
import host.ManagementServer;

/** Trial sign-up from the welcome screen: form 1 checks email and password, form 2 creates the account on the server. */
// https to the loopback stand-ins: the JDK's TLS, not Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private static ManagementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ManagementServer.startHttps();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static SignUpForm2 form2(String email) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onRegisterButtonClick(null);
        SignUpForm1 form1 = Flow.open(SignUpForm1.class);
        AgentHost.await(() -> server.received("Registration").size() > 0, 10000);
        type(form1, R.id.editTextEmail, email);
        type(form1, R.id.editTextPwd, "secret1");
        type(form1, R.id.editTextCPwd, "secret2");
        form1.next(null);
        assertEquals(form1.getString(R.string.passwordMismatch), ShadowToast.getTextOfLatestToast());
        type(form1, R.id.editTextPwd, "secret1");
        type(form1, R.id.editTextCPwd, "secret1");
        form1.next(null);
        Intent next = Flow.started(SignUpForm2.class);
        assertEquals(email, next.getStringExtra("EMAIL"));
        SignUpForm2 form2 = Robolectric.buildActivity(SignUpForm2.class, next).setup().get();
        type(form2, R.id.editTextCompany, "Acme");
        type(form2, R.id.editTextName, "Ann");
        type(form2, R.id.editTextCountry, "NZ");
        type(form2, R.id.editTextPhone, "021555");
        return form2;
    }

    @Test
    public void newEmailGetsAnAccountAndRepeatedEmailIsRefused() throws Exception {
        NixSettings.setHttpHeader("https://");
        NixSettings.setServer(server.host());
        SignUpForm1 form1 = Robolectric.buildActivity(SignUpForm1.class).setup().get();
        type(form1, R.id.editTextEmail, "ann@");
        form1.next(null);
        assertEquals(form1.getString(R.string.invalidEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(Flow.wasStarted(SignUpForm2.class));

        SignUpForm2 form2 = form2("ann@acme.io");
        form2.register(null);
        Intent done = Flow.started(SignUpSuccessful.class);
        assertEquals("ann@acme.io", done.getStringExtra("username"));
        assertEquals(server.accounts.get("ann@acme.io"), NixSettings.getCustomerId());
        SignUpSuccessful success = Robolectric.buildActivity(SignUpSuccessful.class, done).setup().get();
        assertTrue(((TextView) success.findViewById(R.id.signupSuccessText)).getText().toString().contains(NixSettings.getCustomerId()));

        form2 = form2("ANN@acme.io");
        form2.register(null);
        assertTrue(AgentHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("already exists"), 10000));
        assertFalse(Flow.wasStarted(SignUpSuccessful.class));
    }
}
