// Stands in for Lumberjack's DefaultLogFormatter: turns the frame that called L into the class
// and method text that the trees show, and optionally prefixes the thread name.
package com.michaelflisar.lumberjack.formatter;

public class DefaultLogFormatter {

    private final int mClassParts;
    private final boolean mWithLine;
    private final boolean mWithThread;

    /**
     * classParts is how many trailing parts of the caller's class name are kept, e.g. 1 gives
     * "LogManager" and 2 gives "log.LogManager". withLine adds the line number to the method;
     * withThread puts the calling thread's name before the message.
     */
    public DefaultLogFormatter(int classParts, boolean withLine, boolean withThread) {
        mClassParts = Math.max(1, classParts);
        mWithLine = withLine;
        mWithThread = withThread;
    }

    public String formatClass(StackTraceElement caller) {
        String name = caller.getClassName();

        // Nested and anonymous classes are shown as the class they sit in.
        int nested = name.indexOf('$');
        if (nested > 0) {
            name = name.substring(0, nested);
        }

        int start = name.length();
        for (int parts = 0; parts < mClassParts && start > 0; parts++) {
            start = name.lastIndexOf('.', start - 1);
        }
        return name.substring(start + 1);
    }

    public String formatMethod(StackTraceElement caller) {
        if (mWithLine && caller.getLineNumber() >= 0) {
            return caller.getMethodName() + ":" + caller.getLineNumber();
        }
        return caller.getMethodName();
    }

    public String formatMessage(String message) {
        if (mWithThread) {
            return "[" + Thread.currentThread().getName() + "] " + message;
        }
        return message;
    }
}
