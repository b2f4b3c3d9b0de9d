package com.zalrevio.plugin.rongyun;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.App;
import com.zalrevio.core.view.DaemonActivity;
import com.zalrevio.plugin.rongyun.activity.ConversationActivity;
import com.zalrevio.plugin.rongyun.activity.ConversationListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.push.notification.PushNotificationMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatCardsTest {

    /**
     * JUnit builds a new instance for each test, so the broadcasts list starts empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every intent the recorder receives, in the order it received them, so tests can check
     * both count and order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ConversationActivity conversation;

    @Before
    public void setUp() {
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // The four card-click actions are fixed strings; the notification action is scoped to the
        // package name, so it is built at run time.
        for (String action : new String[]{"rong.click.welcome.action", "rong.click.businfo.action",
                "rong.click.userinfo.action", "rong.click.extratipbtn.action", app.getPackageName() + ".onNotificationMessageClicked"}) {
            filter.addAction(action);
        }
        // Only local broadcasts reach the recorder, so the system MESSAGE_CLICKED broadcasts sent
        // in the notification tests are not counted themselves; only what the app forwards locally
        // shows up.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://" + app.getPackageName() + "/conversation/private"));
        // Checks that the manifest routes this URI to ConversationActivity before building it, so
        // a routing change fails here and not later in a test.
        assertEquals(ConversationActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup takes the activity through create, start and resume, so the fragment is attached
        // before any card is bound.
        conversation = Robolectric.buildActivity(ConversationActivity.class, view).setup().get();
        // Card clicks finish the fragment's activity, which is why later tests can assert
        // conversation.isFinishing.
        assertSame(conversation, ConversationFragment.getFragment().getActivity());
    }

    /**
     * The providers read the direction from the wrapped Message to choose between send-side and
     * receive-side views.
     */
    private static UIMessage message(MessageContent content, Message.MessageDirection direction) {
        Message message = new Message();
        message.setContent(content);
        message.setMessageDirection(direction);
        return UIMessage.obtain(message);
    }

    /**
     * A null row asks the provider for a new view; passing an earlier row rebinds the same views.
     * This lets tests check that a rebind resets visibility left by the previous direction.
     * Position is always 0.
     */
    private View bind(Class<? extends MessageContent> type, View row, MessageContent content, Message.MessageDirection direction) {
        IContainerItemProvider.MessageProvider provider = RongContext.getInstance().getMessageTemplate(type);
        if (row == null) {
            row = provider.newView(conversation, null);
        }
        provider.bindView(row, 0, message(content, direction));
        return row;
    }

    /**
     * The custom message constructors take the JSON payload as UTF-8 bytes.
     */
    private static byte[] json(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void businessCardBindsByDirectionAndClickBroadcastsWelcome() throws Exception {
        // sendshow true and receiveshow false mean the card shows only for the SEND direction.
        CustomMessage_01 sent = new CustomMessage_01(json("{\"title\":\"Acme\",\"content\":\"Hello\",\"meta\":\"2 km\","
                + "\"from\":\"Shop\",\"sendshow\":true,\"receiveshow\":false}"));
        View row = bind(CustomMessage_01.class, null, sent, Message.MessageDirection.SEND);
        View card = row.findViewById(R.id.ll_businfo);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Joining the four fields checks them all in one assertion, in the order title, content,
        // meta, from.
        assertEquals("Acme|Hello|2 km|Shop", text(row, R.id.tv_businfo_title) + "|" + text(row, R.id.tv_businfo_content)
                + "|" + text(row, R.id.tv_businfo_meta) + "|" + text(row, R.id.tv_businfo_from));

        // Rebinding the same row as RECEIVE hides the card because receiveshow is false; with no
        // extra in the payload, the spacer and extra area stay hidden too.
        bind(CustomMessage_01.class, row, sent, Message.MessageDirection.RECEIVE);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.pading).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ll_extar).getVisibility());

        // performClick runs the listener even on a hidden view; the click broadcasts the whole
        // payload as the welcome extra and finishes the conversation.
        card.performClick();
        App.idle();
        assertEquals(1, broadcasts.size());
        assertEquals("rong.click.welcome.action", broadcasts.get(0).getAction());
        JSONObject welcome = new JSONObject(broadcasts.get(0).getStringExtra("welcome"));
        assertEquals("Acme", welcome.getString("title"));
        assertTrue(welcome.getBoolean("sendshow"));
        assertTrue(conversation.isFinishing());
    }

    @Test
    public void htmlBubbleShowsOneSideAndPortraitClickSendsDirection() {
        // The content is HTML, so the bold tags are rendered and the TextView holds only the plain
        // text.
        CustomMessage_02 content = new CustomMessage_02(json("{\"content\":\"<b>Interview</b> at 9\",\"tip\":\"today\"}"));
        View row = bind(CustomMessage_02.class, null, content, Message.MessageDirection.RECEIVE);
        assertEquals("Interview at 9", text(row, R.id.tv_receive_custom_content));
        assertEquals("today", text(row, R.id.tv_custom_tip));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_receive_custom).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_send_custom_content).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_send_custom).getVisibility());
        // The receive-side portrait click broadcasts direction "1"; the send-side click below
        // broadcasts "0", so the two recorded broadcasts follow click order.
        row.findViewById(R.id.img_receive_custom).performClick();

        bind(CustomMessage_02.class, row, content, Message.MessageDirection.SEND);
        assertEquals("Interview at 9", text(row, R.id.tv_send_custom_content));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_send_custom).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_receive_custom_content).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_receive_custom).getVisibility());
        row.findViewById(R.id.img_send_custom).performClick();
        App.idle();

        assertEquals(2, broadcasts.size());
        assertEquals("rong.click.userinfo.action", broadcasts.get(0).getAction());
        assertEquals("1", broadcasts.get(0).getStringExtra("direction"));
        assertEquals("0", broadcasts.get(1).getStringExtra("direction"));
        assertTrue(conversation.isFinishing());
    }

    @Test
    public void cardWithExtraTipShowsSpacerOnlyWithBoth() throws Exception {
        // The send side is nested as a JSON object and the receive side as a JSON string with an
        // empty tipBtn, so both encodings are parsed.
        String both = "{\"title\":\"Acme\",\"content\":\"Hi\",\"extra\":{\"tip\":\"Expired\",\"tipBtn\":\"Renew\"}}";
        CustomMessage_03 content = new CustomMessage_03(json(new JSONObject().put("send", new JSONObject(both))
                .put("receive", "{\"extra\":{\"tip\":\"Later\",\"tipBtn\":\"\"}}").toString()));
        View row = bind(CustomMessage_03.class, null, content, Message.MessageDirection.SEND);
        View card = row.findViewById(R.id.ll_businfo), extra = row.findViewById(R.id.ll_extar), spacer = row.findViewById(R.id.pading);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.VISIBLE, extra.getVisibility());
        // The spacer is visible only when both the card and the extra area are visible.
        assertEquals(View.VISIBLE, spacer.getVisibility());
        assertEquals("Acme", text(row, R.id.tv_businfo_title));
        Spanned tip = (Spanned) ((TextView) row.findViewById(R.id.tv_extra_tip)).getText();
        // The tip is built as tip, a space, then tipBtn. For "Expired" and "Renew" that gives
        // "Expired Renew", and the colour span covers characters 8 to 13, the button word alone.
        assertEquals("Expired Renew", tip.toString());
        ForegroundColorSpan span = tip.getSpans(0, tip.length(), ForegroundColorSpan.class)[0];
        assertEquals("Renew", tip.subSequence(tip.getSpanStart(span), tip.getSpanEnd(span)).toString());

        // A card click broadcasts businfo; an extra-area click broadcasts extratipbtn with the
        // card JSON in its businfo extra.
        card.performClick();
        extra.performClick();
        App.idle();
        assertEquals("rong.click.businfo.action", broadcasts.get(0).getAction());
        assertEquals("rong.click.extratipbtn.action", broadcasts.get(1).getAction());
        assertEquals("Acme", new JSONObject(broadcasts.get(1).getStringExtra("businfo")).getString("title"));
        assertTrue(conversation.isFinishing());

        // The receive side has no card fields, so the card hides while the extra stays. An empty
        // tipBtn still leaves the joining space, giving "Later ".
        bind(CustomMessage_03.class, row, content, Message.MessageDirection.RECEIVE);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals(View.GONE, spacer.getVisibility());
        assertEquals("Later ", text(row, R.id.tv_extra_tip));

        // A send value that is not valid JSON hides the card, while the extra tip keeps the text
        // from the previous bind.
        bind(CustomMessage_03.class, row, new CustomMessage_03(json("{\"send\":\"{broken\"}")), Message.MessageDirection.SEND);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Later ", text(row, R.id.tv_extra_tip));

        // Writes a real 4x4 PNG to the cache so the image field points at a file that can be
        // decoded.
        File png = new File(app.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView icon = row.findViewById(R.id.img_businfo_icon);
        String withImage = new JSONObject().put("title", "A").put("image", png.getPath()).toString();
        bind(CustomMessage_03.class, row, new CustomMessage_03(json(new JSONObject().put("send", withImage).toString())), Message.MessageDirection.SEND);
        // The icon loads asynchronously, so this polls up to 500 times at 10 ms each, about 5
        // seconds, running App.idle until a drawable appears.
        for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            App.idle();
        }
        assertNotNull(icon.getDrawable());
        // Rebinding a reused row without an image must clear the icon, so the previous card's
        // picture does not stay.
        bind(CustomMessage_03.class, row, new CustomMessage_03(json(new JSONObject().put("send", "{\"title\":\"B\"}").toString())), Message.MessageDirection.SEND);
        assertEquals("B", text(row, R.id.tv_businfo_title));
        assertNull(icon.getDrawable());
    }

    @Test
    public void notificationClickOpensAppAndConversationListHandsOver() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        PushNotificationMessage push = new PushNotificationMessage("1");
        Intent clicked = new Intent("io.rong.push.intent.MESSAGE_CLICKED").setPackage(app.getPackageName()).putExtra("message", push);

        // With no task list faked, the click starts DaemonActivity with FLAG_ACTIVITY_NEW_TASK and
        // forwards no local broadcast.
        app.sendBroadcast(clicked);
        App.idle();
        Intent launch = shadowApp.getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(broadcasts.isEmpty());

        // The conversation-list URI resolves to ConversationListActivity, which finishes at once
        // and hands over by starting DaemonActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://" + app.getPackageName() + "/conversationlist"));
        ResolveInfo resolved = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ConversationListActivity.class.getName(), resolved.activityInfo.name);
        assertTrue(Robolectric.buildActivity(ConversationListActivity.class, view).setup().get().isFinishing());
        Intent daemon = shadowApp.getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), daemon.getComponent().getClassName());
        // Masking checks that both SINGLE_TOP and CLEAR_TOP are set while other flags are ignored.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, daemon.getFlags() & flags);

        // A task whose top is the conversation list and whose base is DaemonActivity stands for
        // the app already running in the foreground.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ConversationListActivity.class);
        task.baseActivity = new ComponentName(app, DaemonActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(clicked);
        App.idle();
        launch = shadowApp.getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(flags, launch.getFlags() & flags);
        assertEquals(1, broadcasts.size());
        // assertSame shows the local broadcast carries the very PushNotificationMessage object,
        // with no parcel copy in between.
        assertSame(push, broadcasts.get(0).getParcelableExtra("pushNotificationMessage"));
        // The click started exactly one activity.
        assertNull(shadowApp.getNextStartedActivity());
        assertFalse(conversation.isFinishing());
    }

    @Test
    public void notificationClickOnConversationOnlyBroadcasts() {
        // With the conversation itself on top, a click only forwards the local broadcast and
        // starts nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = conversation.getComponentName();
        task.baseActivity = new ComponentName(app, DaemonActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(new Intent("io.rong.push.intent.MESSAGE_CLICKED").setPackage(app.getPackageName())
                .putExtra("message", new PushNotificationMessage("1")));
        App.idle();
        assertEquals(1, broadcasts.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(conversation.isFinishing());
    }
}
