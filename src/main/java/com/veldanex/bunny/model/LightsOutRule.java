/*
 * Rule variant that adds an optional warning value, read from the lights-out arguments of the
 * protobuf rule and added to the JSON that the base rule produces.
 */
package com.veldanex.bunny.model;

import com.veldanex.protocol.Model.LightsOutArgs;
import com.facebook.react.bridge.WritableMap;

public class LightsOutRule extends Rule {
    private Integer mWarning;

    LightsOutRule(com.veldanex.protocol.Model.Rule proto) {
        super(proto);
        read(proto);
    }

    @Override
    protected void read(com.veldanex.protocol.Model.Rule proto) {
        super.read(proto);

        // The arguments are fetched before the presence check; when they are absent the field
        // keeps its previous value, which is null the first time.
        LightsOutArgs args = proto.getLightsOutArgs();
        if (proto.hasLightsOutArgs()) {
            mWarning = args.getWarning();
        }
    }

    @Override
    public WritableMap toJSON() {
        WritableMap map = super.toJSON();

        _lock.readLock().lock();
        // An absent warning is written as an explicit null, so the "warning" key is always present
        // in the map.
        if (mWarning != null) {
            map.putInt("warning", mWarning);
        } else {
            map.putNull("warning");
        }
        _lock.readLock().unlock();

        return map;
    }
}
