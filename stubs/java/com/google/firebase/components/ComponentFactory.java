// Stand-in for Firebase's ComponentFactory: makes a component from a container (implemented by
// zzb in src).
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
