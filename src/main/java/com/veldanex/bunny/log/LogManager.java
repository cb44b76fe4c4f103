/*
 * Single holder of the log level, which it restores from SharedPreferences, saves back there and
 * applies to a console tree and a file tree planted in Timber. initialize must run first, because
 * setLevel calls into the trees that initialize creates. The level numbers equal Android's Log
 * priority constants, and the trees compare each message's priority against them.
 */
package com.veldanex.bunny.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.michaelflisar.lumberjack.FileLoggingSetup;
import com.michaelflisar.lumberjack.L;
import com.michaelflisar.lumberjack.formatter.DefaultLogFormatter;

import java.io.File;

import timber.log.Timber;

public class LogManager {

    public final static int LOG_LEVEL_NONE = 0;
    public final static int LOG_LEVEL_VERBOSE = 2;
    public final static int LOG_LEVEL_DEBUG = 3;
    public final static int LOG_LEVEL_INFO = 4;
    public final static int LOG_LEVEL_WARN = 5;
    public final static int LOG_LEVEL_ERROR = 6;

    private static volatile LogManager mManager = null;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static LogManager getInstance() {

        if (mManager == null) {
            synchronized (LogManager.class) {
                if (mManager == null) {
                    mManager = new LogManager();
                }
            }
        }

        return mManager;
    }

    private ConsoleLogger mConsoleLogger;
    private FileLogger mFileLogger;
    private volatile int mLevel = LOG_LEVEL_VERBOSE;

    public void initialize(Context context) {
        // Initialize log level
        SharedPreferences prefs = context.getSharedPreferences("com.veldanex.bunny.log", Context.MODE_PRIVATE);
        // On a first run nothing is stored, so the level starts at INFO (4) and debug output is
        // dropped.
        mLevel = prefs.getInt("level", LOG_LEVEL_INFO);

        // Create log folder
        File dir = new File(context.getExternalFilesDir(null), "logs");
        // A failed mkdirs is only logged, and file logging setup continues with the same path.
        if (!dir.exists() && !dir.mkdirs()) {
            L.e("Error making log files!");
        }

        FileLoggingSetup setup = new FileLoggingSetup(context);
        setup.withFileExtension("log");
        setup.withFolder(dir.getAbsolutePath());
        setup.withLogOnBackgroundThread(true);
        // Logs rotate into numbered files of up to 1MB each.
        setup.withNumberedFileSizeLimit("1MB");
        setup.withMode(FileLoggingSetup.Mode.NumberedFiles);
        L.setLogFormatter(new DefaultLogFormatter(5, true, true));

        mFileLogger = new FileLogger(mLevel, true, setup, null);
        mConsoleLogger = new ConsoleLogger(mLevel, true, true, null);

        // Start logging to file and console
        Timber.plant(mConsoleLogger);
        Timber.plant(mFileLogger);
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(Context context, int level) {
        // Each tree logs the change before it adopts the new level.
        mFileLogger.setLevel(level);
        mConsoleLogger.setLevel(level);
        mLevel = level;

        // Save log level
        SharedPreferences prefs = context.getSharedPreferences("com.veldanex.bunny.log", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("level", level);
        // commit() writes synchronously to the same preferences file that initialize reads, so the
        // chosen level is restored on the next start.
        editor.commit();
    }
}
