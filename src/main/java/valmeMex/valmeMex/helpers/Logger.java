/*
 * Writes debug messages to Logcat when shouldLog is set, and appends them with timestamps to a log
 * file in the app's files directory. File work is posted as tasks to GenericBackgroundThread. init
 * queues a trim of an oversized file and then opens an appending writer, and every later write or
 * flush task does nothing until that writer exists. Exceptions logged through logDebugException
 * are also passed to MixPanel.trackException and CrashlyticsHelper.logException. The context
 * stored by init's task is needed to read the log back or to print the logo asset.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class Logger {
    public static final String LOG_TAG = "android-appsheet";

    private static final String LOG_FILE_NAME = "android-appsheet.log";
    private static final String TEMP_LOG_FILE_NAME = "android-appsheet-temp.log";
    private static final String APPSHEET_LOGO_ASSET_FILE_NAME = "appsheet-text-logo.txt";
    private static final String STARTUP_DELIMITER = "**** application is starting ****";

    /**
     * 5 * 1024 * 1024 = 5242880 bytes; a trimmed file keeps this many bytes from its end.
     */
    private static final int MAX_LOG_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Opened in append mode by init and kept open; it is written and flushed only from posted
     * tasks.
     */
    private static OutputStreamWriter logWriter;
    /**
     * Set under lock once the writer is open; write and flush tasks test it and drop their work
     * while it is false.
     */
    private static boolean initialized;
    private static final Object lock = new Object();
    private static Context context;

    private static boolean shouldLog;

    private Logger() {
    }

    public static String getPathToLogFile(Context context) {
        return Util.combinePaths(context.getFilesDir().getAbsolutePath(), LOG_FILE_NAME);
    }

    private static String getPathToTempLogFile(Context context) {
        return Util.combinePaths(context.getFilesDir().getAbsolutePath(), TEMP_LOG_FILE_NAME);
    }

    private static void ensureLogFileIsNotTooBig(final Context context) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                final File logFile = new File(getPathToLogFile(context));
                if (!logFile.exists()) {
                    return;
                }

                if (logFile.length() <= MAX_LOG_FILE_SIZE) {
                    return;
                }

                InputStream input;
                try {
                    input = new FileInputStream(getPathToLogFile(context));
                } catch (FileNotFoundException e) {
                    Log.d(LOG_TAG, "output log file not found");
                    return;
                }

                //skip the first overlap... we don't want to read all the file:
                try {
                    // Skips the leading excess one byte at a time: a 6291456-byte file skips
                    // 1048576 bytes and keeps the last 5242880, so the first kept line can begin
                    // mid-line.
                    for (long i = 0; i < logFile.length() - MAX_LOG_FILE_SIZE; ++i) {
                        input.read();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "failed to skip bytes from beginning of log file");
                    IOUtils.closeQuietly(input);
                    return;
                }

                // The skipped stream is rebound as tail so it is closed together with the output;
                // its rest is copied to the temp file, the original is deleted and the temp file
                // is moved into its place.
                try (InputStream tail = input; FileOutputStream output = new FileOutputStream(getPathToTempLogFile(context))) {
                    IOUtils.copy(tail, output);
                    new File(getPathToLogFile(context)).delete();
                    Files.move(new File(getPathToTempLogFile(context)), new File(getPathToLogFile(context)));
                } catch (IOException e) {
                    Log.d(LOG_TAG, "failed to swap temp file for real file");
                }
            }
        });
    }

    public static void init(final Context context) throws FileNotFoundException {
        // Trimming is posted first, so it runs before the writer below opens the file.
        ensureLogFileIsNotTooBig(context);
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // A repeated init call leaves the first writer in place.
                        if (initialized) {
                            return;
                        }

                        // Append mode keeps lines from earlier runs; any failure here is
                        // swallowed, which leaves initialized false and file logging off.
                        FileOutputStream outputStream = new FileOutputStream(getPathToLogFile(context), true);
                        logWriter = new OutputStreamWriter(outputStream);
                        Logger.context = context;
                        initialized = true;
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void logStartupDelimiter() {
        if (shouldLog) {
            Log.d(LOG_TAG, STARTUP_DELIMITER);
        }

        // Surrounding newlines set each run's delimiter apart in the file, and the logo lines
        // follow it.
        logToFile("\n" + STARTUP_DELIMITER + "\n");
        logAppSheetLogo();
    }

    public static void logDebug(String str) {
        if (shouldLog) {
            Log.d(LOG_TAG, str);
        }

        logToFile(str);
    }

    public static void logDebugException(String str, Throwable e) {
        // The exception is reported on every call, whether or not shouldLog is set.
        MixPanel.getInstance().trackException(e);
        CrashlyticsHelper.logException(e);
        if (shouldLog) {
            Log.d(LOG_TAG, str + "\n" + e.getMessage());
            Log.d(LOG_TAG, Util.getStackTrace(e));
        }

        logToFile(str, e);
    }

    /**
     * Builds a bracketed local date and time with fractional seconds from
     * java.sql.Timestamp.toString.
     */
    private static String getTimestamp() {
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        return "[" + timestamp.toString() + "]";
    }

    private static void logToFile(final String msg) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }

                try {
                    // The timestamp is taken when this task runs, so a queued message carries its
                    // write time rather than the time it was logged.
                    logWriter.write(getTimestamp() + " " + msg + "\n");
                    // The flush is queued as a task of its own after this write.
                    flushLogFile();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "failed to write to log file...");
                }
            }
        });
    }

    private static void logToFile(final String msg, final Throwable e) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }

                try {
                    // These calls queue two further write tasks, so the message and the stack
                    // trace become separate timestamped lines.
                    logToFile(msg);
                    logToFile(Util.getStackTrace(e));
                    flushLogFile();
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "failed to write to log file");
                }
            }
        });
    }

    /**
     * Package-private so that TopLevelExceptionHandler can request a flush; the flush itself
     * happens later on the background thread.
     */
    static void flushLogFile() {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }

                try {
                    logWriter.flush();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "failed to flush log file");
                }
            }
        });
    }

    /**
     * Reads the whole file synchronously on the caller's thread; the flush it requests is queued
     * rather than awaited, and context must already be set by init.
     */
    public static String getLogFromBeginningUNSAFE() throws IOException {
        flushLogFile();
        try (FileInputStream is = new FileInputStream(getPathToLogFile(context))) {
            StringWriter w = new StringWriter();
            IOUtils.copy(is, w);
            return w.toString();
        }
    }

    public static void logAppSheetLogo() {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            public void run() {
                String logo;
                // Opens the logo asset through the context stored by init.
                try (InputStream input = context.getAssets().open(APPSHEET_LOGO_ASSET_FILE_NAME)) {
                    logo = IOUtils.toString(input);
                } catch (IOException e) {
                    logDebugException("could not print appsheet logo", e);
                    return;
                }

                // Each line goes through logDebug, so it gets its own timestamp and, when enabled,
                // its own Logcat entry.
                String[] separatedLogo = logo.split("\n");
                for (String str : separatedLogo) {
                    logDebug(str);
                }
            }
        });
    }


}
