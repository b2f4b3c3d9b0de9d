/*
 * Installs LeakCanary's reference watcher when the plugin initializes, but only outside the
 * analyzer process and only when MBuildConfig reports a debug or remote build. Leak results go to
 * CustomLeakService, and the app-default exclusions suppress known Android framework leaks.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.squareup.leakcanary.AndroidExcludedRefs;
import com.squareup.leakcanary.LeakCanary;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * @description  内存泄露监测工具
 */

public class MLeakcanary extends MCordovaPlugin {
    private static final String TAG = "MLeakCanary";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // LeakCanary analyzes heap dumps in a separate process; the whole set-up is skipped there.
        if (!LeakCanary.isInAnalyzerProcess(cordova.getActivity())) {
            if (MBuildConfig.isDebug()||MBuildConfig.isRemote()){
                LeakCanary.refWatcher(cordova.getActivity())
                        .listenerServiceClass(CustomLeakService.class)
                        .excludedRefs(AndroidExcludedRefs.createAppDefaults().build())//excludedRefs 用来指定发生的泄漏是否认为泄漏了
                        .buildAndInstall();
            }
            L.d(TAG, "LeakCanary初始化成功");
        }
    }
}
