/*
 * Stores unique listeners in a HashSet guarded by the inherited read-write lock, so adding a
 * duplicate has no effect.
 */
package com.veldanex.bunny.utility;

import com.veldanex.bunny.model.LockableEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ListenerList<T> extends LockableEntity {
    private Set<T> mListeners = new HashSet<>();

    public void addListener(T listener) {
        _lock.writeLock().lock();
        mListeners.add(listener);
        _lock.writeLock().unlock();
    }

    public void removeListener(T listener) {
        _lock.writeLock().lock();
        mListeners.remove(listener);
        _lock.writeLock().unlock();
    }

    public Collection<T> getListeners() {
        Collection<T> result;

        _lock.readLock().lock();
        // Copies the set under the read lock, so callers can iterate the copy while others add or
        // remove listeners.
        result = new ArrayList<>(mListeners.size());
        ((ArrayList<T>) result).addAll(mListeners);
        _lock.readLock().unlock();

        return result;
    }
}
