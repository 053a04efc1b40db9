/*
 * Writes timestamped lines to standard output, or, once a file pattern is set, to a file. The file
 * is reopened for appending on every call and closed straight after. Each public logging method is
 * synchronized, so only one thread at a time touches the shared stream field. The file name
 * replaces "$1" in the pattern with a timestamp. A new name is chosen when the date changes or
 * when the current file reaches the size limit.
 */
package TelnoRa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

  private static String logFilePattern = null;
  private static String logFile;
  private static String logFileDate;
  private static PrintStream logStream;
  private static int maxLogFileSize = 1000000;
  public static String debugVar = "";

  public static synchronized void log(String s) {
    out().println(Utils.now() + s);
    closeLogStream();
  }

  public static synchronized void log(char id, String s) {
    //caller calls with a specific char to identify
    //his log statements and turn them on/off via debugVar
    if (debugVar.indexOf(id) >= 0) {
      out().println(Utils.now() + "(" + id + ") " + s);
      closeLogStream();
    }
  }

  public static synchronized void logTrace(Throwable t) {
    log("Unexpected Exception thrown - stacktrace follows:");
    t.printStackTrace(out());
    closeLogStream();
  }

  // return PrintStream according to reference to System.out or dynamic outfile
  private static PrintStream out() {
    if (logFilePattern == null) {
      return System.out;
    }
    boolean needNewLogFile = true;
    String dateNow = now();
    // The first six characters of the yyMMdd_HHmmss stamp are the date, so the same file is reused
    // within one day until it reaches maxLogFileSize bytes.
    if (logFileDate != null
            && logFileDate.startsWith(dateNow.substring(0, 6))
            && new File(logFile).length() < maxLogFileSize) {
      needNewLogFile = false;
    }
    if (needNewLogFile) {
      logFileDate = dateNow.replace(' ', '_');
      logFile = logFilePattern.replace("$1", logFileDate);
    }
    try {
      logStream = new PrintStream(new FileOutputStream(new File(logFile), true));
      return logStream;
    } catch (Exception e) {
      // If the file can't be opened, output falls back to standard output.
      return System.out;
    }
  }

  private static void closeLogStream() {
    if (logStream != null) {
      logStream.close();
      logStream = null;
    }
  }

  private static String now() {
    DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss");
    return df.format(new Date());
  }

  public static void setLogFilePattern(String pattern) {
    logFilePattern = pattern;
  }

  public static void setLogFileRotationSize(int size) {
    maxLogFileSize = size;
  }

}
