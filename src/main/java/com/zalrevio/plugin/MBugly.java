/*
 * Initializes crash reporting when the plugin starts, choosing the app id from the colon-separated
 * bugly_appid string resource according to the build type.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.bugly.crashreport.CrashReport;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class MBugly extends MCordovaPlugin {
    private static final String TAG = "MBugly";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Needs at least four fields. For example, "a:b:c:d" gives d for release, a for remote, c
        // for beta and b for any other build.
        String[] appidArray = getContext().getResources().getString(ResourceUtils.string(getContext(), "bugly_appid")).split(":");

        String appid;
        if (MBuildConfig.isRelease()) {
            appid = appidArray[3];
        } else if (MBuildConfig.isRemote()) {
            appid = appidArray[0];
        } else if (MBuildConfig.isBeta()) {
            appid = appidArray[2];
        } else {
            appid = appidArray[1];
        }

        CrashReport.initCrashReport(getContext(), appid, false);
        L.d(TAG, "bugly初始化成功");
    }
}
