// Stands in for Lumberjack's timber.log.BaseTree: what the console and file trees share. It
// builds the tag and message with L's formatter, applies the filter, and hands on to doLog.
package timber.log;

import com.michaelflisar.lumberjack.L;
import com.michaelflisar.lumberjack.filter.ILogFilter;
import com.michaelflisar.lumberjack.formatter.DefaultLogFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class BaseTree extends Timber.Tree {

    /**
     * Tag used when the caller's class is not shown or not known.
     */
    static final String DEFAULT_TAG = "L";

    private final boolean mShowClass;
    private final boolean mShowMethod;
    private final ILogFilter mFilter;

    protected BaseTree(boolean showClass, boolean showMethod, ILogFilter filter) {
        mShowClass = showClass;
        mShowMethod = showMethod;
        mFilter = filter;
    }

    @Override
    protected void log(int priority, StackTraceElement caller, String message, Throwable t) {
        DefaultLogFormatter formatter = L.getLogFormatter();

        String tag = DEFAULT_TAG;
        if (mShowClass && caller != null) {
            tag = formatter.formatClass(caller);
        }

        if (mFilter != null && !mFilter.isEnabled(priority, tag)) {
            return;
        }

        String text = message;
        if (mShowMethod && caller != null) {
            text = formatter.formatMethod(caller) + ": " + text;
        }

        doLog(priority, tag, formatter.formatMessage(text), t);
    }

    /**
     * Writes one entry. priority is android.util.Log's (VERBOSE 2 to ASSERT 7).
     */
    protected abstract void doLog(int priority, String tag, String message, Throwable t);

    /**
     * The message followed by the throwable's stack trace, when there is one.
     */
    protected static String withStackTrace(String message, Throwable t) {
        if (t == null) {
            return message;
        }

        StringWriter trace = new StringWriter();
        PrintWriter writer = new PrintWriter(trace);
        t.printStackTrace(writer);
        writer.flush();

        if (message == null || message.isEmpty()) {
            return trace.toString();
        }
        return message + "\n" + trace;
    }
}
