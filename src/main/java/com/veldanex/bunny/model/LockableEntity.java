/*
 * Gives model entities a shared read-write lock and thin helpers that pass map writes on to the
 * JSON utility; subclasses hold the read lock while reading or serializing their fields and the
 * write lock while replacing them.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.tasks.JSON;
import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.WritableMap;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockableEntity
{
    protected ReentrantReadWriteLock _lock;

    public LockableEntity()
    {
        _lock = new ReentrantReadWriteLock();
    }

    protected void jsonWriteString(String key, String value, WritableMap map)
    {
        JSON.writeString(key, value, map);
    }

    protected void jsonWriteDate(String key, Date value, WritableMap map)
    {
        JSON.writeDate(key, value, map);
    }

    protected void jsonWriteMap(String key, JSONSerializer nested, WritableMap map)
    {
        JSON.writeMap(key, nested, map);
    }
}
