/*
 * Smoke test that building App starts DaemonActivity, sets up MApplication and registers MBugly,
 * which answers an unknown action with INVALID_ACTION.
 */
package com.zalrevio.core;

import com.zalrevio.App;
import com.zalrevio.core.view.DaemonActivity;
import com.zalrevio.plugin.MBugly;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsCordovaWithItsPlugins() throws Exception {
        App app = new App();
        assertTrue(app.activity instanceof DaemonActivity);
        assertNotNull(MApplication.getApplication());
        // Looked up by service name; the instanceof check fails if the entry is missing or of
        // another class.
        assertTrue(app.plugin("MBugly") instanceof MBugly);
        App.Results results = app.call("MBugly", "noSuchAction", new JSONArray());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.last().getStatus());
    }
}
