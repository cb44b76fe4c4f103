// Stand-in for Crashlytics (crash reports). Nothing is reported here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void setUserIdentifier(String identifier) {
    }

    public static void logException(Throwable throwable) {
    }
}
