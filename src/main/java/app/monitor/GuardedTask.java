package app.monitor;

import app.util.FileLogger;

/**
 * Logs any Exception from perform, so a failing task never throws to its caller.
 */
public abstract class GuardedTask {
    public final void execute() {
        try {
            perform();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    protected abstract void perform();
}
