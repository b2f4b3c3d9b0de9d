/*
 * Application subclass that publishes its own instance through a static accessor. At startup it
 * registers an activity-lifecycle tracker and three custom RongIM message types, each with an item
 * provider.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.plugin.rongyun.util.ActivityStackManagerUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_01;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_02;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_03;

public class MApplication extends Application {

    private static MApplication sApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is set in attachBaseContext, which runs before onCreate, so code running during
        // startup, such as MBuildConfig, can already reach the instance.
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stack manager is registered before any activity starts, so it sees the first
        // activity's lifecycle.
        registerActivityLifecycleCallbacks(ActivityStackManagerUtils.getActivityStackManager());
        RongIM.registerMessageType(CustomMessage_01.class);
        RongIM.registerMessageType(CustomMessage_02.class);
        RongIM.registerMessageType(CustomMessage_03.class);
        RongIM.registerMessageTemplate(new CustomizeMessageItemProvider_01());
        RongIM.registerMessageTemplate(new CustomizeMessageItemProvider_02());
        RongIM.registerMessageTemplate(new CustomizeMessageItemProvider_03());
    }

    /**
     * Returns null until attachBaseContext has run.
     */
    public static MApplication getApplication() {
        return sApplication;
    }
}
