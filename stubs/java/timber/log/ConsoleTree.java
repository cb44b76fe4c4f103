// Stands in for Lumberjack's timber.log.ConsoleTree: writes each entry to android.util.Log.
package timber.log;

import android.util.Log;

import com.michaelflisar.lumberjack.filter.ILogFilter;

public class ConsoleTree extends BaseTree {

    /**
     * showClass puts the caller's class in the tag; showMethod puts the caller's method before
     * the message.
     */
    public ConsoleTree(boolean showClass, boolean showMethod, ILogFilter filter) {
        super(showClass, showMethod, filter);
    }

    @Override
    protected void doLog(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag, withStackTrace(message, t));
    }
}
