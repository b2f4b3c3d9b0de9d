/*
 * Starts the Cordova page at launchUrl. When the launching intent has isPushLaunch set, it first
 * stores the pushData extra in preferences under "pushData", before the page loads.
 */
package com.zalrevio.core.view;

import android.os.Bundle;

import com.zalrevio.core.util.PrefsUtils;

import org.apache.cordova.CordovaActivity;

/**
 * 启动页：加载 Cordova 框架与 config.xml 中的插件
 */
public class DaemonActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isPushLaunch", false)) {
            PrefsUtils.putString(this, "pushData", getIntent().getStringExtra("pushData"));
        }
        loadUrl(launchUrl);
    }
}
