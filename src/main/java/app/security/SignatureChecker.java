package app.security;

import com.lordalia.NixSettings;

import app.util.AndroidUtils;

import security.CallerVerifier;

/**
 * A companion package's signature is valid when it is the agent's own signing certificate.
 */
public class SignatureChecker {

    public static boolean isValid(String signature) {
        return !AndroidUtils.isBlank(signature)
                && signature.equals(CallerVerifier.signatureOf(NixSettings.appContext, NixSettings.appContext.getPackageName()));
    }
}
