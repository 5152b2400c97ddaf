package com.lordalia.monitor;

import java.util.Vector;

/**
 * A monitor that reacts to system log lines: it names the lines it wants (tag and level) and is
 * handed each line that matches.
 */
public interface LogListener {

    Vector<LogFilter> getFilters();

    void onLogLine(String logLine);
}
