/*
 * Stand-in for the GrowingIO analytics SDK's VdsAgent (the SDK is not served).
 * Each call does the plain Android work it wraps; the tracking hooks record nothing.
 */
package com.growingio.android.sdk.agent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Runs each of the four wrapped calls as the plain Android call it names; every other hook has an
 * empty body.
 */
public class VdsAgent {

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void showToast(Toast toast) {
        toast.show();
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void onClick(Object listener, View view) {
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
    }

    public static void onNewIntent(Object activity, Intent intent) {
    }

    public static void onStopTrackingTouch(Object listener, SeekBar seekBar) {
    }

    public static void onFragmentResume(Object fragment) {
    }

    public static void onFragmentPause(Object fragment) {
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
    }
}
