package security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.util.FileLogger;

import java.security.MessageDigest;

/**
 * Trusts a calling package only when it is signed with the agent's own certificate.
 */
public class CallerVerifier {

    public static boolean isTrusted(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        return context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
                == PackageManager.SIGNATURE_MATCH;
    }

    /** SHA-256 of the package's first signing certificate, hex; null when unknown. */
    public static String signatureOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            FileLogger.logWarning("No signature for " + packageName + ": " + e.getMessage());
            return null;
        }
    }
}
