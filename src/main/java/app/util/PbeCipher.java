package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of the values the agent writes into exported settings and reads from
 * imported settings and enrolment QR codes (the app-lock PIN, the QR payload). Text is carried
 * as Base64 of the cipher bytes.
 */
public class PbeCipher {

    private static final char[] PASSPHRASE = "NixAgentSettings".toCharArray();
    private static final byte[] SALT = {(byte) 0x4e, (byte) 0x69, (byte) 0x78, (byte) 0x41,
            (byte) 0x67, (byte) 0x65, (byte) 0x6e, (byte) 0x74};
    private static final int ITERATIONS = 20;

    private static Cipher cipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(mode, factory.generateSecret(new PBEKeySpec(PASSPHRASE)), new PBEParameterSpec(SALT, ITERATIONS));
        return cipher;
    }

    public static String encrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            FileLogger.logError(e);
            return "";
        }
    }

    /** "" when the text is not something {@link #encrypt} made. */
    public static String decrypt(String base64) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLogger.logError(e);
            return "";
        }
    }
}
