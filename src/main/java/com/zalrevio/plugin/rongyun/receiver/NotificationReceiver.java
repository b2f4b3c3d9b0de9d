/*
 * Handles RongCloud push notification callbacks. Arrival is only logged. A click clears every push
 * notification, then checks whether a task of this app is running and which activity is current.
 * If the conversation screen is showing, nothing is launched and the message goes out as a local
 * broadcast. If another screen is current, the existing task is brought forward and the broadcast
 * is also sent. If the app is not running, it is launched fresh and no broadcast is sent.
 */
package com.zalrevio.plugin.rongyun.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.MApplication;
import com.zalrevio.plugin.rongyun.util.ActivityStackManagerUtils;

import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.List;

public class NotificationReceiver extends PushMessageReceiver {

    // 通知点击后发送的本地广播的 action
    public static final String NOTIFICATIONMESSAGECLICKED_ACTION = MApplication.getApplication().getPackageName() + ".onNotificationMessageClicked";

    /**
     * 当 Push 消息显示在状态栏时，通知消息到达的回调方法。
     *
     * @param message PushMessageReceiver包装后的融云push消息
     * @return 始终返回 false
     */
    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage message) {
        Log.d("NotificationReceiver", "onNotificationMessageArrived" + message.getPushFlag());
        // Only the push flag is logged here; the notification is not changed.
        return false;
    }

    /**
     * 当 Push 消息显示在状态栏时，通知消息点击的回调方法。
     *
     * @param message PushMessageReceiver包装后的融云push消息
     * @return 当前页面为会话页面时返回 false，否则打开应用并返回 true
     */
    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage message) {
        Log.d("NotificationReceiver", "com.zalrevio.appcloudtest_temp onNotificationMessageClicked");
        // 清除通知栏中的所有推送通知
        RongPushClient.clearAllPushNotifications(context);

        // The returned value is false only when the conversation screen is current, and true
        // whenever this method starts the launch activity.
        boolean isOnTop = false;
        if (isRunningApp(context)) {
            Activity currentMainActivity = ActivityStackManagerUtils.getActivityStackManager().currentActivity();
            // When no activity is tracked the name is empty, so the else branch runs and the app
            // is brought forward.
            String activityName = currentMainActivity != null ? currentMainActivity.getComponentName().getClassName() : "";
            if ("com.zalrevio.plugin.rongyun.activity.ConversationActivity".equals(activityName)) {
                isOnTop = false;
                // The open conversation screen is left in place and learns about the click only
                // through the local broadcast.
                sendNotifyClickCallback(context, message);
            } else {
                isOnTop = true;
                // 应用在运行，通知点击后把应用带回前台
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());

                // NEW_TASK is needed because the start comes from a receiver context, not from an
                // Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 不重新打开一个全新的Activity
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                VdsAgent.startActivity(context,launchIntent);
                // The broadcast follows the start, so listeners already running in the app also
                // get the clicked message.
                sendNotifyClickCallback(context, message);
            }
        } else {
            isOnTop = true;
            // 应用不在运行，点击通知打开应用
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // In this branch no broadcast is sent, so the message reaches the app only through the
            // launch.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VdsAgent.startActivity(context,launchIntent);
        }

        return isOnTop;
    }


    // 发送通知点击的本地广播，携带 PushNotificationMessage
    private void sendNotifyClickCallback(Context context, PushNotificationMessage message) {
        // The message travels as a Parcelable extra under the key "pushNotificationMessage", which
        // receivers must read with the same key.
        Intent intent = new Intent(NOTIFICATIONMESSAGECLICKED_ACTION);
        intent.putExtra("pushNotificationMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 判断运行中的任务里是否有本应用的任务
     *
     * @param mContext 当前上下文对象
     * @return true代表有本应用的任务在运行
     */
    public static boolean isRunningApp(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 200 tasks and returns on the first match; a task counts only when both its
        // root and its top activity belong to this package, so a task started here but now showing
        // another app's screen does not count. An empty list gives false.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(200);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (runningTaskInfo.topActivity.getPackageName().equals(mContext.getPackageName()) &&
                    runningTaskInfo.baseActivity.getPackageName().equals(mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取Activity栈顶
     */
    private String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single task and reads the class name of that most recent task's top activity.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null) {
            return runningTaskInfos.get(0).topActivity.getClassName();
        } else {
            return null;
        }
    }


}
