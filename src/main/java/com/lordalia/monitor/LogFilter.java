package com.lordalia.monitor;

import com.lordalia.NixEnums;

/** The system log lines a LogListener wants: those of one tag, at one level and above. */
public class LogFilter {

    public final NixEnums.LogLevel level;
    public final NixEnums.LogTag tag;

    public LogFilter(NixEnums.LogLevel level, NixEnums.LogTag tag) {
        this.level = level;
        this.tag = tag;
    }
}
