// Stand-in for React Native's ViewManager: a native view offered to JavaScript. No package here
// offers one.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
