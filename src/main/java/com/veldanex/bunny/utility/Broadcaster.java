/*
 * Keeps a listener set for subclasses: subscribe and unsubscribe change it, and getListeners hands
 * back a copy to notify.
 */
package com.veldanex.bunny.utility;

import com.veldanex.bunny.model.LockableEntity;

import java.util.Collection;

public class Broadcaster<T> extends LockableEntity {
    private ListenerList<T> mListeners = new ListenerList<>();

    public void subscribe(T listener) {
        mListeners.addListener(listener);
    }

    public void unsubscribe(T listener) {
        mListeners.removeListener(listener);
    }

    protected Collection<T> getListeners() { return mListeners.getListeners(); }
}
