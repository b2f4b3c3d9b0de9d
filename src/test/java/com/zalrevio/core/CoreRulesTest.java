/*
 * Checks core plug-in plumbing under Robolectric: resource lookup by name, and how plug-ins built
 * on BaseCordovaPlugin and MResultCordovaPlugin turn actions into PluginResults. Two nested
 * plug-ins are registered with the App's plugin manager and then reached through App.call.
 * Results.last() gives the newest answer. The assertions fix the status, keep-callback flag and
 * JSON shape of success, argument-error and unknown-action replies.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.App;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.ResourceUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    public static class ActionPlugin extends BaseCordovaPlugin {
        @Action("echo")
        public void echo(JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
            if (args.length() == 0) throw new MArgumentException("参数为空");
            // Code 7 with keep set to true; the test expects the message {"code":7,"data":"x"}
            // with keepCallback on.
            callback(7, callbackContext, true, args.getString(0));
        }
    }

    public static class ResultPlugin extends MResultCordovaPlugin {
        @Override
        public boolean onExecute(String action, JSONArray args) throws MArgumentException {
            // For "fail" this reports error code 1100 with the current action name as msg and
            // returns true. Any other action returns false, which the test expects to surface as
            // INVALID_ACTION.
            if ("fail".equals(action)) error(1100, getAction());
            return "fail".equals(action);
        }
    }

    @Test
    public void resourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("debug", context.getString(ResourceUtils.string(context, "build_type")));
        // A name with no matching resource yields 0 instead of throwing.
        assertEquals(0, ResourceUtils.string(context, "no_such_string"));
    }

    @Test
    public void pluginResultsAndErrorPaths() throws Exception {
        App app = new App();
        ActionPlugin actionPlugin = new ActionPlugin();
        // addService makes the plug-in reachable under the service name that App.call uses below.
        app.webView.getPluginManager().addService(new org.apache.cordova.PluginEntry("ActionPlugin", actionPlugin));
        ResultPlugin resultPlugin = new ResultPlugin();
        app.webView.getPluginManager().addService(new org.apache.cordova.PluginEntry("ResultPlugin", resultPlugin));

        PluginResult ok = app.call("ActionPlugin", "echo", new JSONArray("[\"x\"]")).last();
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        assertTrue(ok.getKeepCallback());
        JSONObject data = new JSONObject(ok.getMessage());
        assertEquals(7, data.getInt("code"));
        assertEquals("x", data.getString("data"));

        PluginResult arg = app.call("ActionPlugin", "echo", new JSONArray()).last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), arg.getStatus());
        assertEquals("参数为空", arg.getStrMessage());
        // "nothing" matches no @Action method, so the answer is INVALID_ACTION rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                app.call("ActionPlugin", "nothing", new JSONArray()).last().getStatus());

        PluginResult err = app.call("ResultPlugin", "fail", new JSONArray()).last();
        JSONObject errJson = new JSONObject(err.getMessage());
        assertEquals(1100, errJson.getInt("code"));
        assertEquals("fail", errJson.getString("msg"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                app.call("ResultPlugin", "other", new JSONArray()).last().getStatus());
    }
}
