package com.zallaren.remote42.rsp.pojo;

/** Picture quality a remote-support viewer asks for. */
public enum ScreenQuality {
    LOW, MEDIUM, HIGH
}
