/*
 * Drives the MWeixin plugin through App.call, reads back the request intent the app sent to the
 * WeChat package, then plays WeChat's reply by launching WXEntryActivity with result extras and
 * checks the plugin result recorded for that call. Each exchange must run in order: call, then
 * sent to take the request, then answer to deliver the reply.
 */
package com.zalrevio.plugin.mweixin;

import android.content.Intent;

import com.brivivex.ycgkfs.wxapi.WXEntryActivity;
import com.zalrevio.App;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MWeixinTest {

    /** WeChat's request as the app sent it */
    private static Intent sent(App app) {
        // getNextStartedActivity removes the intent it returns, so each call to sent takes one
        // request and the next call sees the following one.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    /** WeChat opens WXEntryActivity with its result */
    private static void answer(App app, int type, int errCode, String code, String state) {
        Intent intent = new Intent().setClassName(app.activity, WXEntryActivity.class.getName())
                .putExtra("req_type", type).putExtra("err_code", errCode)
                .putExtra("code", code).putExtra("state", state);
        // WXEntryActivity must finish inside onCreate after handing the reply on; the assertion
        // checks this right after create.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void loginAnswersCodeAndState() throws Exception {
        App app = new App();
        // org.json accepts this lenient form, with single quotes and unquoted keys.
        App.Results results = app.call("MWeixin", "login", new JSONArray("[{state:'st-1'}]"));
        Intent req = sent(app);
        // Login requests carry req_type 1 and shares carry 2; answer sends the same type back so
        // the plugin can route the reply.
        assertEquals(1, req.getIntExtra("req_type", 0));
        assertEquals("snsapi_userinfo", req.getStringExtra("scope"));
        assertEquals("st-1", req.getStringExtra("state"));
        // No callback fires until WeChat answers.
        assertTrue(results.list.isEmpty());

        // err_code 0 means success, and the OK message is a JSON object holding the returned code
        // and state.
        answer(app, 1, 0, "code-9", "st-1");
        // getStatus returns the status as an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        JSONObject data = new JSONObject(results.last().getMessage());
        assertEquals("code-9", data.getString("code"));
        assertEquals("st-1", data.getString("state"));
    }

    @Test
    public void shareAndRefusals() throws Exception {
        App app = new App();
        App.Results shared = app.call("MWeixin", "share", new JSONArray(
                "[{url:'https://m.example.org/n/1',title:'通知',description:'内容',scene:1,isToast:true}]"));
        Intent req = sent(app);
        assertEquals(2, req.getIntExtra("req_type", 0));
        assertEquals(1, req.getIntExtra("scene", -1));
        assertEquals("https://m.example.org/n/1", req.getStringExtra("url"));
        assertEquals("通知", req.getStringExtra("title"));
        answer(app, 2, 0, null, null);
        // isToast true in the share arguments makes a successful reply show this toast.
        assertEquals(PluginResult.Status.OK.ordinal(), shared.last().getStatus());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // With no scene and no isToast given, scene falls back to 0 and isToast to false.
        App.Results cancelled = app.call("MWeixin", "share", new JSONArray("[{text:'你好'}]"));
        req = sent(app);
        assertEquals("你好", req.getStringExtra("text"));
        assertEquals(0, req.getIntExtra("scene", -1));
        // isToast is static, so this shows the second call reset the true left by the first share.
        assertFalse(MWeixin.isToast);
        // err_code -2 on a share gives ERROR with a JSON message whose code is 999.
        answer(app, 2, -2, null, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.last().getStatus());
        assertEquals(999, new JSONObject(cancelled.last().getMessage()).getInt("code"));

        App.Results refused = app.call("MWeixin", "login", new JSONArray("[{state:'st-2'}]"));
        // err_code -4 on a login gives ERROR with a plain string message, not JSON, so
        // getStrMessage is read.
        answer(app, 1, -4, null, "st-2");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());
        assertEquals("授权失败", refused.last().getStrMessage());
    }
}
