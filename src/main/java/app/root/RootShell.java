package app.root;

import android.content.Context;

import app.util.FileLogger;

import java.io.OutputStream;

/** Runs shell commands as root, through su, for RootManager. */
public class RootShell {

    /**
     * Runs the commands (each ending in a newline) in one su shell and waits up to timeoutMs for
     * it. False when su is missing or refused, a command fails, or the time runs out.
     */
    public static boolean execCommand(String[] commands, int timeoutMs, Context context) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            OutputStream shell = process.getOutputStream();
            for (String command : commands) {
                shell.write(command.getBytes("UTF-8"));
            }
            shell.write("exit\n".getBytes("UTF-8"));
            shell.close();
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                try {
                    return process.exitValue() == 0;
                } catch (IllegalThreadStateException running) {
                    if (System.currentTimeMillis() >= end) {
                        FileLogger.logWarning("Root shell timed out");
                        return false;
                    }
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Stops all of the app's processes. */
    public static boolean forceStopApp(String packageName, int timeoutMs, Context context) {
        return execCommand(new String[]{"am force-stop " + packageName + "\n"}, timeoutMs, context);
    }
}
