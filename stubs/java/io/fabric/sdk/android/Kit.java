// Stand-in for Fabric's Kit: an SDK that Fabric starts (Crashlytics here).
package io.fabric.sdk.android;

public abstract class Kit {
}
