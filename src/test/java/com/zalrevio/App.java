/*
 * Test harness that boots the app's launcher activity under Robolectric, takes the Cordova web
 * view from it, and then calls plug-ins directly. call hands the action and raw JSON arguments to
 * the plug-in and records every result in a Results object. It then drains the main looper so
 * results posted there are captured before it returns.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's launcher intent) and sends plug-in calls the way
 * Cordova's PluginManager.exec does, keeping every PluginResult that comes back.
 */
public class App {

    public final ActivityController<? extends Activity> controller;
    public final CordovaActivity activity;
    public final CordovaWebView webView;

    public App() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity that extends CordovaActivity; otherwise
        // the lookup or the cast below fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, so Cordova has loaded its
        // plug-ins.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        activity = (CordovaActivity) controller.get();
        // appView is not public, so it is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        webView = (CordovaWebView) field.get(activity);
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    public Results call(String service, String action, JSONArray args) {
        Results results = new Results(webView);
        try {
            // Using the raw-string execute overload, and mapping false to INVALID_ACTION, follows
            // what Cordova does for a page's exec call.
            if (!plugin(service).execute(action, args.toString(), results)) {
                results.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            results.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        // Work the plug-in posts to the main thread runs here. Results sent later from other
        // threads may not be in the list yet.
        idle();
        return results;
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static class Results extends CallbackContext {
        public final List<PluginResult> list = new ArrayList<>();

        Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            list.add(pluginResult);
        }

        public PluginResult last() {
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (PluginResult r : list) {
                // Each line shows the status name, the message, and whether the callback is kept
                // open.
                sb.append(PluginResult.StatusMessages[r.getStatus()]).append(' ').append(r.getMessage())
                        .append(r.getKeepCallback() ? " (keep)" : "").append('\n');
            }
            return sb.toString();
        }
    }
}
