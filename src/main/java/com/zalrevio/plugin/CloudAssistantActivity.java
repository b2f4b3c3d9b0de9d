/*
 * Entry activity for external launches. It stores the incoming intent in preferences under
 * LAUNCHINTENT_KEY and sets the static isFromCloudAssistantLaunch flag. It then starts this
 * package's own launch activity and finishes itself with no animation, so the normal startup path
 * can read the saved intent later.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;

/**
 * 作用：缓存外部启动的 intent，然后转到应用的启动页
 */

public class CloudAssistantActivity extends Activity {
    private final String TAG = "CloudAssistantActivity";
    public static final String LAUNCHINTENT_KEY = "yzsLaunchIntent";
    public static boolean isFromCloudAssistantLaunch = false;
    static String GROWINGIONAME = "com/zalrevio/plugin/CloudAssistantActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.d(TAG, "CloudAssistantActivity onCreate");
        // 这里需要存取此时的启动 intent 以用来提供给当需要重新加载框架的时候使用。
        try {
            // 将 launcherintent 缓存起来，提供给框架加载的时候使用。
            PrefsUtils.putParcelableObject(this, LAUNCHINTENT_KEY, getIntent());
            isFromCloudAssistantLaunch = true;
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // SINGLE_TOP together with CLEAR_TOP reuses a launch activity already in the task and
            // drops the activities above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            VdsAgent.startActivity(this,intent);
            finish();
            overridePendingTransition(0, 0);

        } catch (Exception e) {
            // If anything above throws, the error is only logged; no redirect happens and this
            // activity is not finished.
            L.d(TAG, "yzsLaunchIntent putObject fail:" + e.getMessage());
        }
    }
}
