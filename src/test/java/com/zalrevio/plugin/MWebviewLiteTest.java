/*
 * Covers MWebviewLite's open action and the WebviewActivity it starts. The plug-in answers code 1
 * with keepCallback at once, the activity is built from the started intent, and closing it sends a
 * final code 2 without keepCallback. Options pick the navigation bar: with barPosition 1, bar_one
 * shows and bar_two is hidden, while the refresh case shows bar_two with the refresh title. The
 * refresh button loads its URL, and bindCallMethod is loaded as javascript: on the App's web view
 * on close. An ftp URL is refused with a plain-string ERROR.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrevio.App;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.webview.WebviewActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MWebviewLiteTest {

    /**
     * Consumes the next intent started from the App's activity, so it is called once after each
     * open.
     */
    private static WebviewActivity start(App app) {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static View view(WebviewActivity activity, String id) {
        // Views are found through ResourceUtils.id by resource name.
        return activity.findViewById(ResourceUtils.id(id));
    }

    private static String lastUrl(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    @Test
    public void openShowsPageAndCloseAnswersClose() throws Exception {
        App app = new App();
        App.Results results = app.call("MWebviewLite", "open", new JSONArray(
                "[{url:'https://m.example.org/a',navBar:{barPosition:1,barTitle:'公告'}}]"));
        assertEquals("{\"code\":1}", results.last().getMessage());
        assertTrue(results.last().getKeepCallback());
        WebviewActivity activity = start(app);
        assertEquals("https://m.example.org/a", lastUrl(view(activity, "webview")));
        assertEquals(View.VISIBLE, view(activity, "bar_one").getVisibility());
        assertEquals(View.GONE, view(activity, "bar_two").getVisibility());
        assertEquals("公告", ((TextView) view(activity, "tv_title_one")).getText().toString());

        view(activity, "tv_close_one").performClick();
        // The close answer is posted, so the looper must run before the result is read.
        App.idle();
        assertTrue(activity.isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        assertEquals(2, new JSONObject(results.last().getMessage()).getInt("code"));
        assertFalse(results.last().getKeepCallback());
    }

    @Test
    public void closeKeepsRightWithoutRefresh() throws Exception {
        App app = new App();
        app.call("MWebviewLite", "open", new JSONArray("[{url:'https://m.example.org/a',isShowRefresh:false}]"));
        WebviewActivity activity = start(app);
        View back = view(activity, "tv_back_two"), close = view(activity, "tv_close_two");
        // With refresh hidden, the close button must start at or right of the back button's right
        // edge; the message shows both edges on failure.
        assertTrue(back.getRight() + " > " + close.getLeft(), back.getRight() <= close.getLeft());
    }

    @Test
    public void refreshBackAndBadUrl() throws Exception {
        App app = new App();
        App.Results results = app.call("MWebviewLite", "open", new JSONArray("[{url:'http://m.example.org/b',"
                + "bindCallMethod:'onClosed()',refresh:{url:'http://m.example.org/c',target:1,title:'更新'}}]"));
        WebviewActivity activity = start(app);
        assertEquals(View.VISIBLE, view(activity, "bar_two").getVisibility());
        assertEquals("更新", ((TextView) view(activity, "tv_refresh_two")).getText().toString());
        view(activity, "tv_refresh_two").performClick();
        assertEquals("http://m.example.org/c", lastUrl(view(activity, "webview")));

        ShadowWebView page = shadowOf((WebView) view(activity, "webview"));
        // With history, back calls goBack once and keeps the page open; without history, the same
        // button closes it.
        page.setCanGoBack(true);
        view(activity, "tv_back_two").performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        view(activity, "tv_back_two").performClick();
        App.idle();
        assertTrue(activity.isFinishing());
        // On close, the bindCallMethod value is loaded into the App's own web view as a
        // javascript: URL.
        assertEquals("javascript:onClosed()", lastUrl(app.webView.getView()));
        assertEquals(2, new JSONObject(results.last().getMessage()).getInt("code"));

        App.Results bad = app.call("MWebviewLite", "open", new JSONArray("[{url:'ftp://m.example.org/d'}]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), bad.last().getStatus());
        assertEquals("网页地址不合法", bad.last().getStrMessage());
        // The refused URL started no activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
