/*
 * Verifies that App start-up creates the MBugly, MGrowingIo and MLeakcanary plug-ins and sets up
 * their libraries for the build type. It reads PluginManager's private pluginMap by reflection to
 * see which plug-ins were instantiated. It then checks the Bugly app id chosen from bugly_appid
 * and whether a LeakCanary watcher is among the application's activity lifecycle callbacks.
 */
package com.zalrevio.plugin;

import android.app.Application;

import com.squareup.leakcanary.ActivityRefWatcher;
import com.tencent.bugly.crashreport.CrashReport;
import com.zalrevio.App;
import com.zalrevio.core.util.ResourceUtils;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    @Test
    public void startInitsBuglyGrowingIoAndLeakCanary() throws Exception {
        App app = new App();

        Field pluginMap = PluginManager.class.getDeclaredField("pluginMap");
        pluginMap.setAccessible(true);
        Map<?, ?> created = (Map<?, ?>) pluginMap.get(app.webView.getPluginManager());
        assertTrue(created.get("MBugly") instanceof MBugly);
        assertTrue(created.get("MGrowingIo") instanceof MGrowingIo);
        assertTrue(created.get("MLeakcanary") instanceof MLeakcanary);

        Application context = RuntimeEnvironment.getApplication();
        String type = context.getString(ResourceUtils.string(context, "build_type"));
        String[] ids = context.getString(ResourceUtils.string(context, "bugly_appid")).split(":");
        // bugly_appid holds colon-separated ids, picked by build type: remote 0, beta 2, release
        // 3, any other 1; debug therefore uses ids[1].
        int index = type.equals("remote") ? 0 : type.equals("beta") ? 2 : type.equals("release") ? 3 : 1;
        assertEquals(ids[index], CrashReport.getAppID());

        // Application's private callback list is read; matching by class-name prefix also counts
        // nested classes of ActivityRefWatcher.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        boolean watching = false;
        for (Object callback : (List<?>) callbacks.get(context)) {
            watching |= callback.getClass().getName().startsWith(ActivityRefWatcher.class.getName());
        }
        // The watcher must be registered for debug and remote builds and absent for every other
        // type.
        assertEquals(type.equals("debug") || type.equals("remote"), watching);
    }
}
