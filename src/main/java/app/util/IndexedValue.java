package app.util;

/**
 * Receives the answer to a permission request (a PermissionChoice value) from PermissionsDatabase.
 * The code that requests the permission hands it in.
 */
public interface IndexedValue {
    void onAnswer(int choice);
}
