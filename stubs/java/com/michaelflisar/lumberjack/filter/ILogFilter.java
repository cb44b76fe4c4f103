// Stands in for Lumberjack's ILogFilter: lets a tree drop entries before they are written.
package com.michaelflisar.lumberjack.filter;

public interface ILogFilter {

    /**
     * True to write the entry. priority is android.util.Log's; tag is the one the tree will use.
     */
    boolean isEnabled(int priority, String tag);
}
