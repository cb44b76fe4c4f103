// Stand-in for Fabric, which starts SDKs such as Crashlytics. Nothing is started here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
