/*
 * Keeps an ordered list of live activities from lifecycle callbacks, so currentActivity returns
 * the one most recently created or resumed. The shared instance only sees events once it is
 * registered with the Application. The list holds each activity until that activity is destroyed.
 */
package com.zalrevio.plugin.rongyun.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内 Activity 栈：由 Application 的生命周期回调维护，栈顶为最近显示的页面
 */
public class ActivityStackManagerUtils implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStackManagerUtils sInstance = new ActivityStackManagerUtils();

    private final List<Activity> mActivities = new ArrayList<>();

    public static ActivityStackManagerUtils getActivityStackManager() {
        return sInstance;
    }

    /**
     * 栈顶 Activity，没有时为 null
     */
    public Activity currentActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing first keeps each activity in the list only once and moves a re-shown one to the
        // end, which is the top.
        mActivities.remove(activity);
        mActivities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming is handled the same as creation, so returning to an older page brings it back
        // to the top.
        onActivityCreated(activity, null);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
