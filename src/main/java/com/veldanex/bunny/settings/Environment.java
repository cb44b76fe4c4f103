/*
 * Integer codes for the server environment, with a source-only marker annotation; SettingsBridge
 * hands them to JavaScript as constants.
 */
package com.veldanex.bunny.settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

abstract public class Environment {
    @Retention(RetentionPolicy.SOURCE)
    public @interface EnvironmentDef {}

    public static final int UNKNOWN = 0;
    public static final int PRODUCTION = 1;
    public static final int DEVELOPMENT = 2;
}
