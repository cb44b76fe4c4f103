// Stand-in for Firebase's ComponentContainer: where components are looked up. Only its type is
// used (by zzb in src).
package com.google.firebase.components;

public interface ComponentContainer {
}
