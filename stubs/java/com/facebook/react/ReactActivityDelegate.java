// Stand-in for React Native's ReactActivityDelegate: sets up the activity's root view for the
// main JavaScript component.
package com.facebook.react;

import android.app.Activity;

import javax.annotation.Nullable;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final @Nullable String mMainComponentName;

    public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    /**
     * As React Native does for a named main component: the root view becomes the content view.
     */
    void onCreate() {
        if (mMainComponentName != null) {
            mActivity.setContentView(createRootView());
        }
    }
}
