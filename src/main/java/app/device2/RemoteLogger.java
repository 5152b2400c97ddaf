/*
 * Appends timestamped diagnostic lines to a text file in external storage, tagged with the process
 * ID and mostly with a caller class and method. A static on/off flag and a static budget gate most
 * writes. The budget starts at 10; decrementRemoteLog lowers it and resetRemoteLogCount restores
 * it. At zero, only logThrowable and logTagged calls with forceLog set still write. One static
 * BufferedWriter is shared by every method and is reopened whenever the file no longer exists.
 */
package app.device2;

import android.os.Environment;
import android.os.Process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class RemoteLogger {

  private static boolean loggingEnabled = true;
  private static int remoteLogRemaining = 10;

  private static BufferedWriter logWriter;

  public static String logToString(Throwable throwable)
  {
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : throwable.getStackTrace()) {
      sb.append("\n"+element.toString());
    }
    return sb.toString();
  }

  /**
   * Appends with a 1024-char buffer. If storage isn't writable or opening fails, logWriter stays
   * null and appendToLogFile drops the line.
   */
  private static void openLogFile() {
    File sdCard = Environment.getExternalStorageDirectory();
    if (sdCard.canWrite()) {

      try {
        File file = new File(sdCard,"SureMDMWear_RS_Log.txt");
        logWriter = new BufferedWriter(new FileWriter(file, true), 1024);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static void setLoggingEnabled(boolean loggingEnabled) {
    RemoteLogger.loggingEnabled = loggingEnabled;
  }

  public static void logException(Throwable exception) {
    exception.printStackTrace();
      logThrowable(exception, false);
  }

  public static void logThrowable(Throwable throwable, boolean forceLog) {
    if (loggingEnabled && ((forceLog) || (remoteLogRemaining > 0)))
    {
      // Frame 3 of the current stack trace supplies the class and method name. Calls that arrive
      // through logException pass through one more method than direct calls, so the two report
      // different frames.
      appendToLogFile(throwable.getClass().getCanonicalName() + " in " + Thread.currentThread().getStackTrace()[3].getClassName()
          + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() + "::::: Message: " + throwable.getMessage() + logToString(throwable));
    }
  }

  public static void logMessage(String message) {
    System.out.println(message);
      logTagged(message, false);
  }

  public static void logTagged(String message,boolean forceLog) {
    if (loggingEnabled && ((forceLog) || ((remoteLogRemaining > 0)))) {
      appendToLogFile(Thread.currentThread().getStackTrace()[3].getClassName()
          + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() + " - \"" + message +"\"");
    }
  }

  public static void logEntering() {
    if (loggingEnabled && remoteLogRemaining > 0)
    {
      appendToLogFile("Entering " + Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() );
    }
  }

  public static void logExiting() {
    if (loggingEnabled && remoteLogRemaining > 0) {
      appendToLogFile("Exiting " + Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() );
    }
  }

  public static void resetRemoteLogCount() {
    remoteLogRemaining = 10;
  }

  /**
   * logMessage runs before the decrement, so with 1 left that message is still written; at 0
   * nothing changes.
   */
  public static void decrementRemoteLog() {
    if (remoteLogRemaining > 0) {
      logMessage("Current remote log value" + (remoteLogRemaining-1));
      remoteLogRemaining--;
    }
  }

  private static void appendToLogFile(String logText) {

    File outFile = new File(Environment.getExternalStorageDirectory(),"SureMDMWear_RS_Log.txt");

    // Past 8 MiB (8 388 608 bytes) the file is deleted, and the existence check below then reopens
    // the writer on a new file.
    if ( outFile.exists() && outFile.length() > 1024 * 1024 * 8) {
      outFile.delete();
    }

    if (logWriter == null || !outFile.exists()) {
      if (logWriter != null) {
        try {
          logWriter.close();
        } catch (IOException e) {
        }
        logWriter = null;
      }
      openLogFile();
    }

    if (logWriter != null) {
      try {
        logWriter.append(new Date().toString() + "#ProcessID: " + Process.myPid() + " " + logText);
        logWriter.newLine();
        // Each line is flushed as it is written; write errors are swallowed, so a failed entry is
        // simply lost.
        logWriter.flush();
      } catch (IOException e) {
      }
    }
  }
}
