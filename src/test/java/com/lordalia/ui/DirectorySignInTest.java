package com.lordalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.EditText;

import com.lordalia.Flow;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import host.AgentHost;
import host.ManagementServer;
import host.OAuthServer;

/** Directory enrolment: user name and password checked by the server (AD2), and OAuth sign-in through AppAuth (AD). */
// https to the loopback stand-ins: the JDK's TLS, not Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class DirectorySignInTest {
    private static ManagementServer server;
    private static OAuthServer directory;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ManagementServer.startHttps();
        directory = OAuthServer.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        directory.stop();
    }

    /** What ConfigureServerPath's save step does once the path is set. */
    private static void verifyAccount(int authType) {
        server.authType = authType;
        NixSettings.setHttpHeader("https://");
        NixSettings.setServer(server.host());
        NixSettings.setSetupComplete(2);
        NixService.verifyAccount(Robolectric.buildActivity(ConfigureServerPath.class).setup().get(), null);
    }

    @Test
    public void userNameAndPasswordAreCheckedByTheServer() {
        server.authPassword = "Dir#pass1";
        verifyAccount(3);
        DeviceAuthenticationUsingAD2 screen = Flow.open(DeviceAuthenticationUsingAD2.class);
        EditText user = screen.findViewById(R.id.adUserNameTxt);
        EditText password = screen.findViewById(R.id.adPasswordTxt);
        screen.authorizeMeButtonClick(null);
        assertEquals(screen.getString(R.string.username_empty_msg), ShadowToast.getTextOfLatestToast());

        user.setText("ann@corp.example");
        password.setText("wrong");
        screen.authorizeMeButtonClick(null);
        AgentHost.await(() -> screen.getString(R.string.invalid_credentials).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(NixSettings.isAuthenticationPassed());

        password.setText("Dir#pass1");
        screen.authorizeMeButtonClick(null);
        AgentHost.await(screen::isFinishing, 10000);
        assertEquals("ann@corp.example", NixSettings.getDeviceName());
        assertEquals(3, NixSettings.getSetupComplete());
        assertTrue(NixSettings.isAuthenticationPassed());
    }

    /** The authorize button, then the browser: the sign-in page redirects back to the app (a code, or a refusal). */
    private static void signIn(ActivityController<DeviceAuthenticationUsingAD> controller) throws Exception {
        controller.get().authorizeButtonClick(controller.get().findViewById(R.id.authorize));
        Intent management = Flow.started(AuthorizationManagementActivity.class);
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(management.getStringExtra("authRequest"));
        HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        Intent back = redirect.getQueryParameter("error") != null ? AuthorizationException.fromOAuthRedirect(redirect).toIntent()
                : new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        controller.newIntent(back.setAction("com.lordalia.ad.appauth.HANDLE_AUTHORIZATION_RESPONSE"));
    }

    @Test
    public void oauthSignInNamesTheDeviceAfterTheUser() throws Exception {
        server.adAuthEndpoint = directory.base() + "/authorize";
        server.adTokenEndpoint = directory.base() + "/token";
        server.adClientId = "agent-client";
        // a browser for AppAuth to hand the sign-in page to
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        PackageInfo browserApp = new PackageInfo();
        browserApp.packageName = browser.getPackageName();
        browserApp.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(AgentHost.app().getPackageManager()).installPackage(browserApp);
        shadowOf(AgentHost.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AgentHost.app().getPackageManager()).addIntentFilterForActivity(browser, web);

        verifyAccount(2);
        Intent opened = Flow.started(DeviceAuthenticationUsingAD.class);
        ActivityController<DeviceAuthenticationUsingAD> controller = Robolectric.buildActivity(DeviceAuthenticationUsingAD.class, opened).setup();
        DeviceAuthenticationUsingAD screen = controller.get();
        directory.signedInUser = null;
        signIn(controller);
        AgentHost.pump(500);
        assertFalse(screen.isFinishing());
        assertFalse(NixSettings.isAuthenticationPassed());

        directory.signedInUser = "bob@corp.example";
        signIn(controller);
        AgentHost.await(screen::isFinishing, 15000);
        assertEquals("bob@corp.example", NixSettings.getDeviceName());
        assertEquals("bob@corp.example", NixSettings.getActiveDirEmailAddress());
        assertEquals(3, NixSettings.getSetupComplete());

        // claims whose base64url holds '-' (each "~~~" gives one) are read as well
        directory.signedInUser = "eve~~~@corp.example";
        ActivityController<DeviceAuthenticationUsingAD> again = Robolectric.buildActivity(DeviceAuthenticationUsingAD.class, opened).setup();
        signIn(again);
        AgentHost.await(again.get()::isFinishing, 15000);
        assertEquals("eve~~~@corp.example", NixSettings.getDeviceName());
    }
}
