/*
 * Robolectric tests for the cloud assistant entry points: the activity that handles the custom
 * scheme link, and the static AppIntegrate API. AppIntegrate is initialised with an app id and
 * secret, parses an encrypted scheme parameter, and exposes the pass message, app data and user
 * info. AppIntegrate keeps state between calls, so the order inside each test matters: init must
 * succeed before parseScheme, and the later getters reflect the last parse. A ThirdUserServer is
 * created for each test, its host goes into the parameter, and it is stopped after the test.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import com.zalrevio.core.view.DaemonActivity;
import com.zalrevio.entity.AppData;
import com.zalrevio.plugin.CloudAssistantActivity;
import com.zalrevio.server.ThirdUserServer;
import com.zalrevio.util.MysoftAesCrypt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudAssistantTest {

    private static final String SECRET = "s3cret";
    private Application context;
    private ThirdUserServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ThirdUserServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent scheme(String host, String path, String param) {
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("yzs").authority(host).path(path)
                .appendQueryParameter("param", param).build());
    }

    /**
     * Sets every field AppData exposes, plus msg_info, which comes back as the pass message data.
     */
    private JSONObject param() throws Exception {
        return new JSONObject().put("app_code", "crm").put("wzs_user_id", "u-1").put("host", server.getHost())
                .put("open_id", "o-1").put("tenant_id", "t-1").put("tenant_code", "tc").put("tenant_name", "租户")
                .put("yzs_version_name", "5.2").put("yzs_build_no", 52)
                .put("msg_info", new JSONObject().put("page", "detail").put("id", 7)).put("device_id", "d-1");
    }

    private static JSONObject userInfo() throws Exception {
        // Turns the asynchronous callback into a return value. If no callback arrives within 20
        // seconds, the test fails.
        final BlockingQueue<JSONObject> results = new ArrayBlockingQueue<>(1);
        AppIntegrate.getUserInfo(results::add);
        JSONObject result = results.poll(20, TimeUnit.SECONDS);
        assertTrue("no callback", result != null);
        return result;
    }

    @Test
    public void activityKeepsIntentAndStartsLauncher() {
        Intent intent = scheme("yzs", "/app-jump", "abc");
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(CloudAssistantActivity.class.getName(), info.activityInfo.name);
        // Cleared first, so the assertion below shows that create set it.
        CloudAssistantActivity.isFromCloudAssistantLaunch = false;

        // Only create runs. The activity is expected to start the launcher and finish during
        // create.
        Activity activity = Robolectric.buildActivity(CloudAssistantActivity.class, intent).create().get();

        assertTrue(activity.isFinishing());
        assertTrue(CloudAssistantActivity.isFromCloudAssistantLaunch);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masked, so other flags on the intent don't affect the check.
        assertEquals(flags, started.getFlags() & flags);
        // The launching intent is stored as a Base64 NO_WRAP parcel in the preferences named after
        // the package.
        byte[] stored = Base64.decode(context.getSharedPreferences(context.getPackageName(), 0)
                .getString(CloudAssistantActivity.LAUNCHINTENT_KEY, ""), Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(stored, 0, stored.length);
        // unmarshall leaves the read position at the end, so it is reset before reading.
        parcel.setDataPosition(0);
        Intent kept = parcel.readParcelable(Intent.class.getClassLoader());
        parcel.recycle();
        assertEquals(intent.getData(), kept.getData());
    }

    @Test
    public void appIntegrateParsesSchemeAndGetsUser() throws Exception {
        assertTrue(AppIntegrate.init(context, "app-1", SECRET));
        JSONObject param = param();
        // The host YZS in upper case is still accepted. The parameter is encrypted with the same
        // secret passed to init.
        assertEquals(10000002, AppIntegrate.parseScheme(scheme("YZS", "/app-jump", MysoftAesCrypt.encrypt(SECRET, param.toString()))));

        JSONObject pass = AppIntegrate.getPassMessage();
        assertEquals(1, pass.getInt("code"));
        // The pass message data is msg_info unchanged, compared by its JSON text.
        assertEquals(param.getJSONObject("msg_info").toString(), pass.getJSONObject("data").toString());
        AppData data = AppIntegrate.getAppData();
        assertEquals("crm", data.getAppCode());
        assertEquals("u-1", data.getWzsUserId());
        assertEquals(server.getHost(), data.getHost());
        assertEquals("o-1", data.getOpenId());
        assertEquals("t-1", data.getTenantId());
        assertEquals("tc", data.getTenantCode());
        assertEquals("租户", data.getTenantName());
        assertEquals("5.2", data.getYzsVersionName());
        assertEquals(52, data.getYzsBuildNo());
        assertEquals("d-1", data.getDeviceId());

        JSONObject user = userInfo();
        assertEquals(user.toString(), 1, user.getInt("code"));
        assertEquals("u-1", user.getJSONObject("data").getString("wzs_user_id"));
        assertEquals("t-1", user.getJSONObject("data").getString("tenant_id"));
        assertEquals("crm", user.getJSONObject("data").getString("app_code"));
    }

    @Test
    public void appIntegrateErrors() throws Exception {
        String good = MysoftAesCrypt.encrypt(SECRET, param().toString());
        // An empty secret makes init fail. Every later call then reports -8001 until an init
        // succeeds.
        assertFalse(AppIntegrate.init(context, "app-1", ""));
        assertEquals(-8001, AppIntegrate.parseScheme(scheme("yzs", "/app-jump", good)));
        assertEquals(-8001, AppIntegrate.getPassMessage().getInt("code"));
        assertEquals(-8001, userInfo().getInt("code"));

        assertTrue(AppIntegrate.init(context, "app-1", SECRET));
        // A wrong host, a wrong path, and a parameter encrypted with another key each give -8002.
        assertEquals(-8002, AppIntegrate.parseScheme(scheme("other", "/app-jump", good)));
        assertEquals(-8002, AppIntegrate.parseScheme(scheme("yzs", "/other", good)));
        assertEquals(-8002, AppIntegrate.parseScheme(scheme("yzs", "/app-jump",
                MysoftAesCrypt.encrypt("other", param().toString()))));
        // After the failed parses, app data has an empty host, and both the pass message and the
        // user lookup repeat -8002.
        assertEquals("", AppIntegrate.getAppData().getHost());
        assertEquals(-8002, AppIntegrate.getPassMessage().getInt("code"));
        assertEquals(-8002, userInfo().getInt("code"));

        JSONObject noUser = param();
        noUser.remove("wzs_user_id");
        // The scheme still parses without wzs_user_id; only the user lookup reports the missing
        // field.
        assertEquals(10000002, AppIntegrate.parseScheme(scheme("yzs", "/app-jump", MysoftAesCrypt.encrypt(SECRET, noUser.toString()))));
        JSONObject result = userInfo();
        assertEquals(ThirdUserServer.CODE_NO_USER, result.getInt("code"));
        assertEquals("缺少 wzs_user_id", result.getString("message"));
    }
}
