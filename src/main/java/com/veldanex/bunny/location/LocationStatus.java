/*
 * Integer status codes shared by the location bridge's constants, its status promise and its
 * change events, with values running from 0 to 4.
 */
package com.veldanex.bunny.location;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class LocationStatus {

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationStatusStateDef {
    }

    public static final int UNKNOWN = 0;
    public static final int DISABLED = 1;
    public static final int DENIED = 2;
    public static final int AVAILABLE = 3;
    public static final int AVAILABLEALWAYS = 4;
}
