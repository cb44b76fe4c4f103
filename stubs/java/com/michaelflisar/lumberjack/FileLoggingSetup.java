// Stands in for Lumberjack's FileLoggingSetup: where and how FileLoggingTree writes its files.
package com.michaelflisar.lumberjack;

import android.content.Context;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileLoggingSetup {

    public enum Mode {
        /**
         * Files named <prefix>_1.<ext>, <prefix>_2.<ext>, ...; a new one is begun when the
         * current one would pass the size limit. The only mode written.
         */
        NumberedFiles
    }

    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+)\\s*([KMG]?B?)\\s*");

    String mFolder;
    String mFileExtension = "log";
    boolean mLogOnBackgroundThread = false;
    long mNumberedFileSizeLimit = 1024 * 1024;

    public FileLoggingSetup(Context context) {
        mFolder = new File(context.getFilesDir(), "log").getAbsolutePath();
    }

    public FileLoggingSetup withFileExtension(String extension) {
        mFileExtension = extension;
        return this;
    }

    public FileLoggingSetup withFolder(String folder) {
        mFolder = folder;
        return this;
    }

    public FileLoggingSetup withLogOnBackgroundThread(boolean background) {
        mLogOnBackgroundThread = background;
        return this;
    }

    /**
     * size is a number of bytes with an optional unit: "500", "500B", "500KB", "1MB", "1GB"
     * (units of 1024).
     */
    public FileLoggingSetup withNumberedFileSizeLimit(String size) {
        Matcher matcher = SIZE.matcher(size.toUpperCase(Locale.US));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("bad file size: " + size);
        }

        long bytes = Long.parseLong(matcher.group(1));
        switch (matcher.group(2)) {
            case "K":
            case "KB":
                bytes *= 1024;
                break;
            case "M":
            case "MB":
                bytes *= 1024 * 1024;
                break;
            case "G":
            case "GB":
                bytes *= 1024 * 1024 * 1024;
                break;
        }
        if (bytes <= 0) {
            throw new IllegalArgumentException("bad file size: " + size);
        }

        mNumberedFileSizeLimit = bytes;
        return this;
    }

    public FileLoggingSetup withMode(Mode mode) {
        if (mode != Mode.NumberedFiles) {
            throw new IllegalArgumentException("unsupported mode: " + mode);
        }
        return this;
    }
}
