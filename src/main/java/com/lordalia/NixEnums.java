package com.lordalia;

/**
 * Levels and tags of the system log lines the monitors listen to (monitor.LogFilter). The policy
 * states are AccessPolicy's, the protection flags LockState's.
 */
public class NixEnums {

    public enum LogLevel {
        DEBUG, INFO
    }

    public enum LogTag {
        ACTIVITYMANAGER, CAMERASERVICE
    }
}
