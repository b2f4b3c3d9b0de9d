/*
 * Relay screen that starts DaemonActivity as soon as it is created and then finishes itself, so it
 * never stays on the back stack.
 */
package com.zalrevio.plugin.rongyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.view.DaemonActivity;

/**
 * 启动 DaemonActivity 的中转页面
 */

public class ConversationListActivity extends Activity {
    static String GROWINGIONAME = "com/zalrevio/plugin/rongyun/activity/ConversationListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentOpen = new Intent(this, DaemonActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses a DaemonActivity already in the task and
        // removes the activities above it, instead of stacking a new copy.
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        VdsAgent.startActivity(this, intentOpen);
        // Finishing right after the start means Back from DaemonActivity does not return to this
        // empty page.
        finish();
    }
}
