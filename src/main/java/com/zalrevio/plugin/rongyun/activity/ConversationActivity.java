/*
 * Activity whose whole content is the layout named rc_conversation, looked up by name at run time
 * through ResourceUtils rather than by a generated resource id.
 */
package com.zalrevio.plugin.rongyun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrevio.core.util.ResourceUtils;

/**
 * 会话页面，承载融云的 ConversationFragment
 */

public class ConversationActivity extends FragmentActivity {
    static String GROWINGIONAME = "com/zalrevio/plugin/rongyun/activity/ConversationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout(this, "rc_conversation"));
    }
}
