/*
 * Holds the integer reachability states, 0 unknown, 1 reachable and 2 unreachable, that AppBridge
 * passes to JavaScript.
 */
package com.veldanex.bunny.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Reachability {

    public static final int UNKNOWN = 0;
    public static final int REACHABLE = 1;
    public static final int UNREACHABLE = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ReachabilityStateDef {
    }


}
