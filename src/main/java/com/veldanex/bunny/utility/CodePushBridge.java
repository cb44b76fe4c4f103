/*
 * Reuses EventBridge's event queuing and sending unchanged, adding only a constructor.
 */
package com.veldanex.bunny.utility;

import com.facebook.react.bridge.ReactApplicationContext;

public class CodePushBridge extends EventBridge {

    public CodePushBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
