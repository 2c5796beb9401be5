/*
 * Writes timestamped messages to logcat under one fixed tag, and sends chosen messages or error
 * reports to remote endpoints through background request tasks. Each log method puts the current
 * time in front of the format, then runs it through String.format only when arguments are given,
 * so a bare message containing a percent sign is logged unchanged. A formatting failure falls back
 * to the unformatted text rather than throwing.
 */
package ninja.sesame.app;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ninja.sesame.app.background.BackgroundTasks;

public class DebugLog {
    private static final String LOG_PREFIX = "SSM[5324] ";
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * One shared Date is reset to the current time before each formatting call, instead of a new
     * one being allocated.
     */
    private static final Date lastTimestamp = new Date();

    public static void logDebug(String msgFormat, Object... vars) {
        lastTimestamp.setTime(System.currentTimeMillis());
        msgFormat = timestampFormat.format(lastTimestamp) + ": " + msgFormat;
        if (vars == null || vars.length == 0) {
            Log.d(LOG_PREFIX, msgFormat);
        } else {
            Log.d(LOG_PREFIX, formatMessage(msgFormat, vars));
        }
    }

    /**
     * Info messages go out at debug priority, exactly as logDebug writes them.
     */
    public static void logInfo(String msgFormat, Object... vars) {
        logDebug(msgFormat, vars);
    }

    public static void logWarning(String msgFormat, Object... vars) {
        lastTimestamp.setTime(System.currentTimeMillis());
        msgFormat = timestampFormat.format(lastTimestamp) + ": " + msgFormat;
        if (vars == null || vars.length == 0) {
            Log.w(LOG_PREFIX, msgFormat);
        } else {
            Log.w(LOG_PREFIX, formatMessage(msgFormat, vars));
        }
    }

    public static void logError(String msgFormat, Object... vars) {
        lastTimestamp.setTime(System.currentTimeMillis());
        msgFormat = timestampFormat.format(lastTimestamp) + ": " + msgFormat;
        if (vars == null || vars.length == 0) {
            Log.e(LOG_PREFIX, msgFormat);
        } else {
            Log.e(LOG_PREFIX, formatMessage(msgFormat, vars));
        }
    }

    /**
     * Each stack-trace line is logged as its own debug entry with its own timestamp, and its tabs
     * are widened to four spaces; the lines pass with no arguments, so percent signs in them are
     * not treated as format codes.
     */
    public static void logStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String stackTrace = sw.toString();
        pw.close();
        String[] lines = stackTrace.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = line.replace("\t", "    ");
            DebugLog.logDebug(line);
        }
    }

    public static void sendRemoteEcho(String msgFormat, Object... vars) {
        lastTimestamp.setTime(System.currentTimeMillis());
        msgFormat = timestampFormat.format(lastTimestamp) + ": " + msgFormat;
        String message = formatMessage(msgFormat, vars);
        Log.w(LOG_PREFIX + "| remoteEcho ", message);
        // The remote copy is tagged with the client tag, the literal S54 and the device API level,
        // e.g. an SDK_INT of 28 adds ':A28'.
        message = LOG_PREFIX + AppConfig.clientTag + ":S54:A" + Build.VERSION.SDK_INT + ": " + message;
        new BackgroundTasks.RequestTask(null).execute(message, "https://launcher-service.example/app/remote_echo.php");
    }

    public static void reportError(String error) {
        Log.e(LOG_PREFIX, "error report:\n" + error);
        new BackgroundTasks.RequestTask(null).execute(error, "https://launcher-service.example/app/report_error.php");
    }

    private static String formatMessage(String msgFormat, Object... vars) {
        if (vars != null) {
            try {
                msgFormat = String.format(msgFormat, vars);
            } catch (Throwable t) {
                Log.e(LOG_PREFIX, "ERROR: failed to format string=" + msgFormat + "; vars=" + Arrays.toString(vars));
            }
        }
        return msgFormat;
    }
}
