/*
 * Tests the MGtPush plug-in and its push service. Payloads go to DemoIntentService as
 * GTTransmitMessage intents, and the listener registered in setUp receives one event per message
 * whose code shows the branch taken. An isShow payload posts a notification and sends code 1.
 * Tapping that notification, or an isPush payload, opens DaemonActivity and sends code 2. Any
 * other JSON sends code 3, and non-JSON text sends nothing. setUp also makes the activity manager
 * report DaemonActivity at the top of a running task.
 */
package com.zalrevio.plugin;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.zalrevio.App;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.view.DaemonActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MGtPushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private App app;
    private App.Results events;

    @Before
    public void setUp() throws Exception {
        app = new App();
        // These Results stay open: each later event is appended to them, so lastEvent reads the
        // newest one.
        events = app.call("MGtPush", "addEventListener", new JSONArray());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, DaemonActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private void push(String payload) {
        // The payload bytes, in the platform charset, become the message body, addressed to this
        // app's package.
        GTTransmitMessage msg = new GTTransmitMessage("appid", "task", "msg", context.getPackageName(),
                "cid", payload.getBytes());
        Intent intent = new Intent(context, DemoIntentService.class).putExtra(GTIntentService.EXTRA_MESSAGE, msg);
        // startCommand delivers the intent once; App.idle then runs the posted work so events and
        // notifications exist before the asserts.
        Robolectric.buildService(DemoIntentService.class, intent).create().startCommand(0, 1);
        App.idle();
    }

    private JSONObject lastEvent() throws Exception {
        return new JSONObject(events.last().getMessage());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void shownMessagePostsNotificationAndReachesListener() throws Exception {
        push("{\"isShow\":true,\"title\":\"新消息\",\"content\":\"你好\",\"id\":7}");

        Notification n = notifications().get(0);
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        JSONObject event = lastEvent();
        assertEquals(1, event.getInt("code"));
        assertEquals(7, event.getJSONObject("data").getInt("id"));
        // keepCallback stays set so the same listener receives later events.
        assertTrue(events.last().getKeepCallback());

        // 点击通知：PushReceiver 回调并带 pushData 打开应用
        n.contentIntent.send();
        App.idle();
        // Tapping the notification sends code 2 and launches DaemonActivity with isPushLaunch set
        // and the payload as pushData.
        assertEquals(2, lastEvent().getInt("code"));
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("isPushLaunch", false));
        assertEquals(7, new JSONObject(launch.getStringExtra("pushData")).getInt("id"));

        app.call("MGtPush", "clearPushBadgeNumber", new JSONArray());
        // clearPushBadgeNumber cancels every posted notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void otherMessagesTakeTheirBranch() throws Exception {
        // isPush wins over isShow: the app opens directly with the raw payload as pushData, and no
        // notification is posted.
        push("{\"isPush\":true,\"isShow\":true,\"id\":1}");
        assertEquals(2, lastEvent().getInt("code"));
        assertEquals(1, lastEvent().getJSONObject("data").getInt("id"));
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("{\"isPush\":true,\"isShow\":true,\"id\":1}", launch.getStringExtra("pushData"));
        assertTrue(notifications().isEmpty());

        push("{\"id\":2}");
        // Without isPush or isShow the event has code 3 and carries the parsed payload as data.
        assertEquals(3, lastEvent().getInt("code"));
        assertEquals(2, lastEvent().getJSONObject("data").getInt("id"));

        int before = events.list.size();
        // Text that isn't JSON adds no event, so the list size stays the same.
        push("not json");
        assertEquals(before, events.list.size());
    }

    @Test
    public void pushLaunchIsDeliveredOnceOnNextListener() throws Exception {
        // DaemonActivity is started from a push intent before any listener exists; the first
        // listener gets that push at once as code 2 with the payload as a string.
        Intent launch = PushReceiver.getStartIntent(context, "{\"id\":3}");
        Robolectric.buildActivity(DaemonActivity.class, launch).setup();

        App.Results first = app.call("MGtPush", "addEventListener", new JSONArray());
        JSONObject event = new JSONObject(first.last().getMessage());
        assertEquals(2, event.getInt("code"));
        assertEquals("{\"id\":3}", event.getString("data"));
        // Delivery clears the stored pushData to an empty string, so a second listener receives
        // nothing right away.
        assertEquals("", PrefsUtils.getString(context, "pushData"));
        assertTrue(app.call("MGtPush", "addEventListener", new JSONArray()).list.isEmpty());
    }

    @Test
    public void bindInfoAnswersClientId() throws Exception {
        // getBindInfo must answer the push SDK's client id and also store it under gt_clientid.
        String clientId = PushManager.getInstance().getClientid(context);
        JSONObject info = new JSONObject(app.call("MGtPush", "getBindInfo", new JSONArray()).last().getMessage());
        assertEquals(clientId, info.getString("clientId"));
        assertEquals(clientId, PrefsUtils.getString(context, "gt_clientid"));
    }
}
