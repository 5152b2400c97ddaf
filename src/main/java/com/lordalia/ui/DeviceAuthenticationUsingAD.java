/*
 * Signs the device in with an OAuth 2.0 authorization-code flow through the AppAuth library.
 * onCreate takes the authorization endpoint, token endpoint and client id from intent extras.
 * authorizeButtonClick launches the request with a PendingIntent whose action carries the redirect
 * back to an activity. handleAuthResponseIntent, called from onStart and onNewIntent, passes that
 * intent once to completeAuthorization, which exchanges the code for tokens, saves the AuthState
 * in private preferences and reads the upn claim from the ID token. A non-empty upn becomes the
 * device name and AD email, marks setup complete and starts the service.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.util.FileLogger;

import com.lordalia.DeviceIdType;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAuthenticationUsingAD extends Activity {

    private String authEndpoint;
    private String tokenEndpoint;
    private String clientId;
    /**
     * Scratch values used while pulling the JSON payload out of the ID token.
     */
    private String[] parts;
    private String tokenJson;


    private void handleAuthResponseIntent(Intent intent) {
        if(intent != null) {
            try {
                String action = intent.getAction();
                // A null action makes the string switch throw NullPointerException, which the
                // outer catch logs.
                switch (action) {
                    case "com.lordalia.ad.appauth.HANDLE_AUTHORIZATION_RESPONSE" :
                        try {
                            // The USED_INTENT marker keeps the same intent from being exchanged
                            // twice, for example when onStart runs again with an intent that was
                            // already handled.
                            if (!intent.hasExtra("USED_INTENT")) {
                                completeAuthorization(intent);
                                intent.putExtra("USED_INTENT", true);
                            }
                        } catch (Throwable t) {
                            FileLogger.logError(t);
                        }
                        break;
                    default: break;
                }
            } catch(Throwable e) {
                FileLogger.logError(e);
            }
        }
    }

    private void restoreAuthState() {
        readAuthState();
    }

    private void completeAuthorization(final Intent intent) {
        try {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException exception = AuthorizationException.fromIntent(intent);
            // Built from both parts of the redirect. When the redirect carries an error, response
            // is null and the exchange is skipped without any message.
            final AuthState authState = new AuthState(response, exception);

            if (response != null) {
                final AuthorizationService authService = new AuthorizationService(this);
                authService.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                        // Disposed as soon as the callback fires, because the service is not
                        // needed after the exchange.
                        authService.dispose();

                        if (exception == null && tokenResponse != null) {
                            authState.update(tokenResponse, exception);
                            saveAuthState(authState);
                            try {
                                String token = tokenResponse.idToken;
                                // The ID token has the form header.payload.signature. The first
                                // two segments are URL-safe Base64 decoded and joined. Splitting
                                // on '}' and taking the second piece gives the payload up to its
                                // first closing brace, so the brace is added back. Example: header
                                // {"alg":"x"} and payload {"upn":"a@b"} join to
                                // {"alg":"x"}{"upn":"a@b"}, whose second piece {"upn":"a@b"
                                // becomes {"upn":"a@b"}. The whole payload is recovered only when
                                // its first '}' is also its last.
                                String decodedToken = new String(Base64.decode(token.split("\\.")[0], Base64.URL_SAFE)) + new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                                parts = decodedToken.split("\\}");
                                tokenJson = parts[1];
                                tokenJson = tokenJson+ "}";
                            } catch(Throwable e) {
                                FileLogger.logError(e);
                            }
                            try {
                                // getString throws JSONException when upn is absent, which lands
                                // in the catch below and shows the failure toast. An empty upn
                                // changes nothing.
                                JSONObject jsonObject = new JSONObject(tokenJson);
                                String upn = jsonObject.getString("upn");
                                if(!TextUtils.isEmpty(upn)) {
                                    // The upn serves as a manually set device name and as the AD
                                    // email. Setup state 3 and started "true" are written before
                                    // the service is started.
                                    NixSettings.setSetDeviceNameType(DeviceIdType.SETMANUALLY.getCode());
                                    NixSettings.setDeviceName(upn);
                                    NixSettings.setActiveDirEmailAddress(upn);
                                    NixSettings.setAuthenticationPassed(true);
                                    NixSettings.setSetupComplete(3);
                                    try {
                                        NixSettings.setStarted("true");
                                        NixService.startNix();
                                        finish();
                                    } catch(Throwable e) {
                                        FileLogger.logError(e);
                                    }
                                }
                            } catch (Exception e) {
                                FileLogger.logError(e);
                                Toast.makeText(getApplicationContext(),"Authorization Failed.",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),"Authorization Failed.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch(Throwable e) {
            FileLogger.logError(e);
            Toast.makeText(getApplicationContext(),"Authorization Failed.",Toast.LENGTH_SHORT).show();
        }
    }

    //Persist the auth state.
    private void saveAuthState(AuthState authState) {
        // commit writes synchronously, so the state is stored before the token callback continues.
        SharedPreferences authPreferences = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
        authPreferences.edit()
                .putString("AUTH_STATE", authState.jsonSerializeString())
                .commit();
    }

    //Retrieve the auth state.
    private AuthState readAuthState() {
        SharedPreferences authPreferences = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
        // Returns null when nothing was saved, when the saved value is empty, or when the JSON
        // cannot be parsed.
        String stateJson = authPreferences.getString("AUTH_STATE", null);
        if (!TextUtils.isEmpty(stateJson)) {
            try {
                return AuthState.jsonDeserialize(stateJson);
            } catch (JSONException jsonException) {
                return null;
            }
        }
        return null;
    }

    //Initate the OAuth 2.0 Flow.
    public void authorizeButtonClick(View v) {
        try {
            // A null endpoint extra makes Uri.parse throw. That failure, like any other while
            // building or launching the request, shows the toast below.
            AuthorizationServiceConfiguration config  = new AuthorizationServiceConfiguration(
                    Uri.parse(authEndpoint),
                    Uri.parse(tokenEndpoint));
            // The response comes back through the PendingIntent below, so its action must match
            // the one handleAuthResponseIntent checks.
            String uriStr = "com.lordalia.ad.appauth:/oauth2callback";
            Uri redirectUri = Uri.parse(uriStr);
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    config,
                    clientId,
                    "code",
                    redirectUri);
            AuthorizationRequest authRequest = builder.build();
            AuthorizationService authService = new AuthorizationService(v.getContext());
            String action = "com.lordalia.ad.appauth.HANDLE_AUTHORIZATION_RESPONSE";
            Intent postAuthorizationIntent = new Intent(action);
            // The request's hashCode is used as the PendingIntent request code, and the intent
            // carries only the action.
            PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), authRequest.hashCode(), postAuthorizationIntent, 0);
            authService.performAuthorizationRequest(authRequest, pendingIntent);
            // Disposed right after the launch, because the response returns later through the
            // PendingIntent and not through this object.
            authService.dispose();
        } catch(Throwable e) {
            Toast.makeText(getApplicationContext(),"Authorization Failed.",Toast.LENGTH_SHORT).show();
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isScreenRound = DeviceUtils.isScreenRound(getApplicationContext());
        setContentView(isScreenRound?R.layout.authenticationactivityad: R.layout.authenticationactivityad_square);
        Button authorizeButton = (Button) findViewById(R.id.authorize);
        String authEndpointFromIntent = getIntent().getStringExtra("adAuthEndpoint");
        String tokenEndpointFromIntent = getIntent().getStringExtra("adTokenEndpoint");
        String clientId = getIntent().getStringExtra("adClientId");
        authEndpoint = authEndpointFromIntent;
        tokenEndpoint = tokenEndpointFromIntent;
        this.clientId = clientId;
        // Stays "false" until completeAuthorization sets it to "true".
        NixSettings.setStarted("false");
        restoreAuthState();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // A redirect that reaches an existing instance arrives here. getIntent still returns the
        // launch intent, which onStart handles.
        handleAuthResponseIntent(newIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleAuthResponseIntent(getIntent());
    }
}
