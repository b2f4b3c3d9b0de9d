package com.zalrevio;

import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric, prints the plug-ins that loaded and, given
 * -Dcall=Plugin.action and -Dargs='[...]', sends that call and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App app = new App();
        System.out.println("started " + app.activity.getClass().getName());
        for (PluginEntry entry : app.webView.getPluginManager().getPluginEntries()) {
            System.out.println("plug-in " + entry.service + (entry.onload ? " (onload)" : ""));
        }
        String call = System.getProperty("call");
        if (call != null && !call.isEmpty()) {
            int dot = call.indexOf('.');
            String args = System.getProperty("args", "[]");
            System.out.print(app.call(call.substring(0, dot), call.substring(dot + 1), new JSONArray(args)));
        }
    }
}
