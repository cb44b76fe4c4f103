// Stands in for Lumberjack's L: formats a message and hands it, with Android's priority and the
// calling frame, to every tree planted with Timber.
package com.michaelflisar.lumberjack;

import android.util.Log;

import com.michaelflisar.lumberjack.formatter.DefaultLogFormatter;

import java.util.Arrays;
import java.util.IllegalFormatException;

import timber.log.Timber;

public final class L {

    private static volatile DefaultLogFormatter sFormatter = new DefaultLogFormatter(1, false, false);

    private L() {
    }

    public static void setLogFormatter(DefaultLogFormatter formatter) {
        if (formatter == null) {
            throw new NullPointerException("formatter == null");
        }
        sFormatter = formatter;
    }

    public static DefaultLogFormatter getLogFormatter() {
        return sFormatter;
    }

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, "", null);
    }

    private static void log(int priority, Throwable t, String message, Object[] args) {
        String text = message == null ? "null" : message;
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                // A bad format string must not break the caller; the raw parts are kept.
                text = text + " " + Arrays.toString(args);
            }
        }

        Timber.log(priority, caller(), text, t);
    }

    /**
     * The first frame outside this class, i.e. the code that called L.
     */
    private static StackTraceElement caller() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(L.class.getName())) {
                return frame;
            }
        }
        return null;
    }
}
