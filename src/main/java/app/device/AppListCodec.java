package app.device;

import app.util.FileLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the app lists kept in the settings (locked, monitored, startup apps and delays, the last
 * installed-app list) into bytes and back. The settings store them as Base64 of these bytes.
 */
public class AppListCodec {

    public static byte[] serialize(Object list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(list);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            FileLogger.logError(e);
            return new byte[0];
        }
    }

    /** Null for empty or unreadable bytes. */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (Exception e) {
            FileLogger.logWarning("Stored list unreadable: " + e.getMessage());
            return null;
        }
    }
}
