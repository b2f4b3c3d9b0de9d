/*
 * Handles push broadcasts whose extras carry an int action code. For CUSTOM_CLICK_ACTION it gives
 * the pushData string to the registered GTMessageListener, if one is set, and then starts the
 * app's launcher activity with that data. The listener is kept in a static field set by
 * registerGTMessageListener.
 */
package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;

public class PushReceiver extends BroadcastReceiver {

    public final static int CUSTOM_CLICK_ACTION = 100100;
    private static final String TAG = "PushReceiver";
    private static GTMessageListener mGtMsgListeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
        // A missing action key reads as 0, which falls to default and is ignored.
        switch (bundle.getInt("action")) {
            case CUSTOM_CLICK_ACTION:
                String pushData = intent.getStringExtra("pushData");
                if (mGtMsgListeners != null) mGtMsgListeners.onNotificationClicked(pushData);
                VdsAgent.startActivity(context,getStartIntent(context, pushData));
                break;
            default:
                break;
        }
    }

    public static Intent getStartIntent(Context context, String pushData) {
        // 获取启动 intent
        PackageManager packageManager = context.getPackageManager();
        // Reuses the launcher intent: SINGLE_TOP and CLEAR_TOP bring an existing instance to the
        // front instead of stacking a new copy, NEW_TASK is required to start an activity from a
        // receiver context, and isPushLaunch set to true marks the launch as coming from a push.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());//加载程序LAUNCHER:category 的Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pushData", pushData);
        intent.putExtra("isPushLaunch",true);
        return intent;
    }

    /**
     * 注册消息监听
     */
    public static void registerGTMessageListener(GTMessageListener listener) {
        // Replaces any earlier listener, so only one is registered at a time.
        mGtMsgListeners = listener;
    }
}
