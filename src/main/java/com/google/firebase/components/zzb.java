/*
 * Wraps a fixed object as a component factory whose create call ignores the container and returns
 * that object.
 */
package com.google.firebase.components;

final class zzb implements ComponentFactory<Object> {
    private final Object zza;

    private zzb(Object obj) {
        this.zza = obj;
    }

    public static ComponentFactory<Object> zza(Object obj) {
        return new zzb(obj);
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return this.zza;
    }
}
