package com.lordalia;

/**
 * How an app list sent to the server relates to the one sent before it.
 */
public class DownloadModel {

    public enum ChangeState {
        New, Changed, Unchanged
    }
}
