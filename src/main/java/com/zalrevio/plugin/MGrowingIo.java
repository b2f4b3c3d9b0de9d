/*
 * Starts the GrowingIO analytics SDK when this Cordova plugin initializes, using the application
 * object from MApplication and a configuration chained with useID and trackAllFragments.
 */
package com.zalrevio.plugin;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.MCordovaPlugin;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class MGrowingIo extends MCordovaPlugin {
    private static final String TAG="MGrowingIo";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        L.d(TAG,"growingio初始化");
        GrowingIO.startWithConfiguration(MApplication.getApplication(), new Configuration()
                .useID()
                .trackAllFragments()
        );
    }

}
