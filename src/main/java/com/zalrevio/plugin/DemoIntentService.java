/*
 * Receives push payloads from the push SDK and routes each one by its JSON flags. When isPush is
 * true, the static listener gets onNotificationClicked and the activity from
 * PushReceiver.getStartIntent is started. When isShow is true, a notification is posted, or the
 * device only vibrates and rings if the app is in front and the gt_push_foreground_isshownotify
 * boolean is false; onReceive fires afterwards. Any other payload goes to onTransparentMessage.
 * registerGTMessageListener fills one static listener slot shared by every instance, and tapping a
 * notification sends a broadcast carrying the payload and PushReceiver.CUSTOM_CLICK_ACTION.
 */
package com.zalrevio.plugin;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承GTIntentService接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收cid <br>
 * onReceiveOnlineState cid离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class DemoIntentService extends GTIntentService {
    /**
     * Serves as the notification id, the group key and the PendingIntent request code. It is
     * static, grows by one after each posted notification and starts again from 0 in a new
     * process.
     */
    private static int notifyId = 0;
    private static int cnt = 0;
    private static final String TAG = "GetuiSdkDemo";

    /**
     * Set at the start of each onReceiveMessageData call; buildNotify reads it, so buildNotify
     * must only run after that assignment.
     */
    private Context mContext;

    /**
     * A single slot, null until registered; each callback checks it for null before calling it.
     */
    private static GTMessageListener mGtMsgListeners;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        mContext = context;
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = "
                + pkg + "\ncid = " + cid);

        // A null payload skips all routing, so only the log lines run.
        if (payload != null) {

            String pushData = new String(payload);
            L.d("GetuiSdkDemo", "pushData:" + pushData);

            try {
                JSONObject jsonObject = new JSONObject(pushData);

                // isPush is tested first, so a payload with both flags true is handled only as
                // isPush; optBoolean returns false when the key is missing.
                if (jsonObject.optBoolean("isPush")) {//isPush 为 true 时，回调消息并直接跳转
                    if (mGtMsgListeners != null) {
                        mGtMsgListeners.onNotificationClicked(pushData);
                    }

                    // Started whether or not a listener is registered.
                    VdsAgent.startActivity(mContext, PushReceiver.getStartIntent(context, pushData));

                } else if (jsonObject.optBoolean("isShow")) {//isShow 为 true 时，发送通知，跳转等用户点击通知栏后再处理
                    try {
                        //前台状态，但是又配置了不允许通知
                        if (isForeground(context) && !getResources().getBoolean(ResourceUtils.bool("gt_push_foreground_isshownotify"))) {
                            //只震动和响铃
                            playVibrator();
                            playSystemVoice();
                        } else {
                            buildNotify(pushData, jsonObject.optString("title"), jsonObject.optString("content"));
                        }

                        //回调
                        if (mGtMsgListeners != null) {
                            mGtMsgListeners.onReceive(pushData);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        L.d(TAG, "自定义通知栏出错:" + e.getMessage());
                    }
                } else { //isPush为false，且 isShow也为false时，透传消息回调
                    if (mGtMsgListeners != null) {
                        mGtMsgListeners.onTransparentMessage(pushData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Log.d(TAG, "----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

    }

    public static void registerGTMessageListener(GTMessageListener listener) {
        mGtMsgListeners = listener;
    }

    private void buildNotify(String pushData, String title, String content) throws PackageManager.NameNotFoundException {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        //1.设置图标
        int drawable = ResourceUtils.drawable("icon");

        // A result of 0 is treated as no drawable named icon, so a mipmap with that name is looked
        // up instead.
        if (drawable == 0) {
            drawable = mContext.getResources().getIdentifier("icon", "mipmap", mContext.getPackageName());
        }

        mBuilder.setSmallIcon(drawable);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), drawable));

        //2.设置标题、
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);

        //3.设置展示时间
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);//点击图标后消息是否自消失

        //每条通知使用各自的 group
        mBuilder.setGroup(notifyId + "");

        //4.设置通知声音和震动
        int customsound = ResourceUtils.raw("customsound");
        // With a raw resource named customsound, only vibration keeps its default and the sound
        // comes from that resource URI; without it, sound, vibration and lights all use the
        // defaults.
        if (customsound != 0) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + customsound));
        } else {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        //5.设置点击跳转广播
        Intent intent = new Intent("com.igexin.sdk.action." + mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID"));

        intent.putExtra("pushData", pushData);
        intent.putExtra("action", PushReceiver.CUSTOM_CLICK_ACTION);

        // A distinct request code for each notification keeps the PendingIntents apart; with a
        // shared code, FLAG_UPDATE_CURRENT would replace the pushData extra of earlier
        // notifications.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        nm.notify(notifyId, mBuilder.build());

        ++notifyId;
    }

    private boolean isForeground(Context context) {
        boolean bRet = false;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top activity of the first running task is compared with this app's package
            // name.
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            String top = cn.getPackageName();

            if (!TextUtils.isEmpty(top) && top.equals(context.getPackageName())) {
                bRet = true;
            }
        }

        return bRet;
    }

    private void playVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Timings in ms: wait 100, vibrate 400, wait 100, vibrate 400; a repeat index of -1 plays
        // the pattern once.
        long[] pattern = {100, 400, 100, 400};
        vibrator.vibrate(pattern, -1);
    }

    private void playSystemVoice() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        r.play();
    }
}
