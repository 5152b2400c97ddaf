package com.zallaren.common.tool;

/**
 * Answers to a permission prompt, stored as their value. SHOWDIALOG (4) is the state of a
 * permission that has no answer yet, so the user is asked.
 */
public enum PermissionChoice {
    ALLOWTHISTIME(0), ALLOWTILLREBOOT(1), DENYTHISTIME(2), DENYTILLREBOOT(3), SHOWDIALOG(4);

    private final int value;

    PermissionChoice(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
