/*
 * Appends timestamped, process-tagged lines to a log file in the external storage root, and
 * mirrors plain messages and stack traces to standard output and error. Each public entry point
 * checks the enabled flag and the level, builds a line naming the calling class and method, and
 * passes it to writeLine. writeLine deletes the file once it passes 8 MiB, reopens the shared
 * static writer when it is missing or the file is gone, and flushes after every line. The level
 * starts at 10; decrementLevel lowers it toward 0, after which only forced calls write, and
 * resetLevel restores it.
 */
package com.lordalia.capture;

import android.os.Environment;
import android.os.Process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Logger
{

    /**
     * Shared by all callers; opened lazily by openWriter and replaced whenever writeLine finds it
     * null or the file missing.
     */
    private static BufferedWriter writer;
    /**
     * When false, nothing reaches the file, not even forced calls.
     */
    private static boolean enabled = true;
    /**
     * Any positive value allows unforced logging; 0 leaves only forced calls.
     */
    private static int level = 10;

    public static void logEntering ()
    {
        if (enabled && level > 0)
        {
            // Takes the frame at a fixed depth of 3 instead of searching like caller(), so it must
            // be called directly from the traced method, not through another Logger method.
            writeLine("Entering " + Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName());
        }
    }

    public static void log (String message)
    {
        // Printed even when logging is disabled or the level is 0.
        System.out.println(message);
        logWithCaller(message, false);
    }

    public static void logWithCaller (String m, boolean isForce)
    {
        if (enabled && (isForce || level > 0))
        {
            // Produces lines such as: com.x.Foo::bar - "hello".
            writeLine(caller() + " - \"" + m + "\"");
        }
    }

    public static void logException (Throwable ex)
    {
        // Goes to standard error regardless of enabled or level.
        ex.printStackTrace();
        logExceptionWithCaller(ex, false);
    }

    public static void logExceptionWithCaller (Throwable ex, boolean isForce)
    {
        if (enabled && (isForce || level > 0))
        {
            writeLine(ex.getClass().getCanonicalName() + " in " + caller() + "::::: Message: " + ex.getMessage() + stackTraceToString(ex));
        }
    }

    public static void setEnabled (boolean enabled)
    {
        Logger.enabled = enabled;
    }

    /**
     * Puts each frame on its own line, preceded by a newline, so the result starts with a newline
     * and an empty trace gives an empty string.
     */
    public static String stackTraceToString (Throwable e)
    {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace())
        {
            sb.append("\n" + element.toString());
        }
        return sb.toString();
    }

    public static void logExiting ()
    {
        if (enabled && level > 0)
        {
            writeLine("Exiting " + Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName());
        }
    }

    private static void writeLine (String message)
    {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, "SureMDMWear_RS_Log.txt");
        if (file.exists())
        {
            // 8 * 1024 * 1024 = 8,388,608 bytes; after the delete, exists() is false, so the next
            // block reopens a fresh file.
            if (file.length() > (8 * 1024 * 1024))
            {
                file.delete();
            }
        }

        if (writer == null || !file.exists())
        {
            if (writer != null)
            {
                try
                {
                    // Close errors are ignored; the writer is nulled so that openWriter starts
                    // from scratch.
                    writer.close();
                }
                catch (IOException e)
                {
                }
                writer = null;
            }
            // Can leave writer null when storage is not writable, in which case the line is
            // dropped.
            openWriter();
        }

        if (writer != null)
        {
            try
            {
                writer.append(new Date().toString() + "#ProcessID: " + Process.myPid() + " " + message);
                writer.newLine();
                // Flushing each line keeps nothing waiting in the 1024-character buffer if the
                // process dies.
                writer.flush();
            }
            catch (IOException e)
            {
            }
        }
    }

    // The forms other classes call: enter/begin/logEntry, exit/end/logExit, debug/logInfo, logError
    // and log(Throwable). Each reports the frame that called it.
    public static void enter () { if (enabled && level > 0) writeLine("Entering " + caller()); }
    public static void begin () { if (enabled && level > 0) writeLine("Entering " + caller()); }
    public static void logEntry () { if (enabled && level > 0) writeLine("Entering " + caller()); }
    public static void exit () { if (enabled && level > 0) writeLine("Exiting " + caller()); }
    public static void end () { if (enabled && level > 0) writeLine("Exiting " + caller()); }
    public static void logExit () { if (enabled && level > 0) writeLine("Exiting " + caller()); }
    public static void debug (String message) { log(message); }
    public static void logInfo (String message) { log(message); }
    public static void logError (Throwable ex) { logException(ex); }
    public static void log (Throwable ex) { logException(ex); }

    private static String caller ()
    {
        // Walks the stack from the top and returns the first frame that is not Logger, Thread or a
        // dalvik runtime frame; returns "?" if every frame is filtered.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i = 1; i < trace.length; i++)
        {
            if (!trace[i].getClassName().equals(Logger.class.getName()) && !trace[i].getClassName().startsWith("java.lang.Thread")
                    && !trace[i].getClassName().startsWith("dalvik."))
            {
                return trace[i].getClassName() + "::" + trace[i].getMethodName();
            }
        }
        return "?";
    }

    public static void resetLevel ()
    {
        level = 10;
    }

    public static void decrementLevel ()
    {
        if (level > 0)
        {
            // Logged before the decrement while the level is still positive, so it is written; at
            // level 1 it logs "...0" and the level then becomes 0.
            Logger.log("Current remote log value" + (level - 1));
            level -= 1;
        }
    }

    private static void openWriter ()
    {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard.canWrite())
        {
            try
            {
                // Append mode keeps earlier lines across reopenings; the buffer holds 1024
                // characters.
                writer = new BufferedWriter(new FileWriter(new File(sdcard, "SureMDMWear_RS_Log.txt"), true), 1024);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
