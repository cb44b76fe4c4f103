// Stands in for Lumberjack's FileLoggingTree: appends each entry as a line to numbered log files
// (<prefix>_1.<ext>, <prefix>_2.<ext>, ...) in the setup's folder, beginning the next file when
// the current one would pass the size limit.
package com.michaelflisar.lumberjack;

import android.util.Log;

import com.michaelflisar.lumberjack.filter.ILogFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.BaseTree;

public class FileLoggingTree extends BaseTree {

    private static final String FILE_PREFIX = "log";
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final boolean mLogTimestamp;
    private final File mFolder;
    private final String mExtension;
    private final long mSizeLimit;
    private final ExecutorService mWriter;

    /**
     * Number of the file being written; 0 until the folder has been looked at.
     */
    private int mFileNumber = 0;

    /**
     * logTimestamp starts each line with the local date and time.
     */
    public FileLoggingTree(boolean logTimestamp, FileLoggingSetup setup, ILogFilter filter) {
        super(true, true, filter);
        mLogTimestamp = logTimestamp;
        mFolder = new File(setup.mFolder);
        mExtension = setup.mFileExtension;
        mSizeLimit = setup.mNumberedFileSizeLimit;
        mWriter = setup.mLogOnBackgroundThread
                ? Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "FileLoggingTree");
                    thread.setDaemon(true);
                    return thread;
                })
                : null;
    }

    @Override
    protected void doLog(int priority, String tag, String message, Throwable t) {
        StringBuilder line = new StringBuilder();
        if (mLogTimestamp) {
            line.append(LocalDateTime.now().format(TIMESTAMP)).append(' ');
        }
        line.append(priorityLetter(priority)).append('/').append(tag).append(": ")
                .append(withStackTrace(message, t)).append('\n');

        final byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);
        if (mWriter != null) {
            mWriter.execute(() -> write(bytes));
        } else {
            write(bytes);
        }
    }

    private synchronized void write(byte[] bytes) {
        try {
            if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
                throw new IOException("cannot make " + mFolder);
            }

            if (mFileNumber == 0) {
                mFileNumber = Math.max(1, lastFileNumber());
            }

            File file = numberedFile(mFileNumber);
            if (file.length() > 0 && file.length() + bytes.length > mSizeLimit) {
                mFileNumber++;
                file = numberedFile(mFileNumber);
            }

            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // Logging through L here would come back to this tree.
            Log.w("FileLoggingTree", "cannot write log file", e);
        }
    }

    private File numberedFile(int number) {
        return new File(mFolder, FILE_PREFIX + "_" + number + "." + mExtension);
    }

    /**
     * The highest number among the files already in the folder, or 0 when there are none.
     */
    private int lastFileNumber() {
        Pattern name = Pattern.compile(Pattern.quote(FILE_PREFIX + "_") + "(\\d{1,9})"
                + Pattern.quote("." + mExtension));
        int last = 0;
        String[] names = mFolder.list();
        if (names != null) {
            for (String candidate : names) {
                Matcher matcher = name.matcher(candidate);
                if (matcher.matches()) {
                    last = Math.max(last, Integer.parseInt(matcher.group(1)));
                }
            }
        }
        return last;
    }

    private static char priorityLetter(int priority) {
        return priority >= Log.VERBOSE && priority <= Log.ASSERT
                ? "VDIWEA".charAt(priority - Log.VERBOSE)
                : '?';
    }
}
