// Stands in for Timber (com.jakewharton.timber:timber): keeps the planted trees and hands every
// log call from Lumberjack's L to each of them.
package timber.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Timber {

    private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

    private Timber() {
    }

    public static void plant(Tree tree) {
        if (tree == null) {
            throw new NullPointerException("tree == null");
        }
        TREES.add(tree);
    }

    /** The planted trees, oldest first. */
    public static List<Tree> forest() {
        return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(TREES));
    }

    public static void uproot(Tree tree) {
        TREES.remove(tree);
    }

    /**
     * Hands one call to every planted tree. caller is the stack frame that called L, or null.
     */
    public static void log(int priority, StackTraceElement caller, String message, Throwable t) {
        for (Tree tree : TREES) {
            tree.log(priority, caller, message, t);
        }
    }

    public abstract static class Tree {

        protected abstract void log(int priority, StackTraceElement caller, String message, Throwable t);
    }
}
