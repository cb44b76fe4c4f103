/*
 * Declares one method for types that render themselves as a React WritableMap.
 */
package com.veldanex.bunny.utility;

import com.facebook.react.bridge.WritableMap;

public interface JSONSerializer {
    public WritableMap toJSON();
}
