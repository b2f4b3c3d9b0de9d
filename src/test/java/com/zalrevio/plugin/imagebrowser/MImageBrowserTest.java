/*
 * Tests MImageBrowser and the ImagePagerActivity it starts. The open actions answer at once with a
 * kept callback, start the pager with MediaObj extras, and later report to the same Results as
 * pages load, save, swap pictures or close. The codes seen here are 1 opened, 2 image loaded, 3 no
 * data or load error, 4 viewer returned, 5 saved, 6 picture exchanged and 7 video save requested.
 * Helpers write 40x30 PNGs to the cache dir, launch the pager, find a page fragment by mPosition,
 * and take the newest support AlertDialog's list. await polls the looper because loads finish on
 * loader threads, and the nested Media provider answers MediaStore queries and inserts.
 */
package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivivex.ycgkfs.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.App;
import com.zalrevio.core.util.StorageUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MImageBrowserTest {

    @Test
    public void openWithCallbackShowsSelectedPageAndReportsLoads() throws Exception {
        App app = new App();
        File a = png(app, "a.png"), b = png(app, "b.png");
        App.Results r = app.call("MImageBrowser", "openWithCallback",
                new JSONArray().put(new JSONArray().put("file://" + a).put("file://" + b)).put(1));
        assertEquals(1, json(r.list.get(0)).getInt("code"));
        assertTrue(r.list.get(0).getKeepCallback());

        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<MImageBrowser.MediaObj> list = intent.getParcelableArrayListExtra("mediaObjList");
        assertEquals("file://" + b, list.get(1).getImgUrl());

        ImagePagerActivity pager = launch(intent).get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        BaseLoadImageFragment page = page(pager, 1);
        assertTrue(page instanceof ImageFragment);
        // The title is one-based: page index 1 of two shows "2/2".
        assertEquals("2/2", ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString());

        JSONObject data = await(r, 2, "b.png").getJSONObject("data");
        assertEquals("file://" + b, data.getString("url"));
        // The cached copy lives in StorageUtils' images dir, named by Md5FileNameGenerator for the
        // URL plus "_" and the original file name.
        assertEquals(new File(StorageUtils.getImagesDir(app.activity), new Md5FileNameGenerator().generate("file://" + b) + "_b.png")
                .getAbsolutePath(), data.getString("path"));

        // The pager returning RESULT_OK to the App's activity produces code 4.
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(4, json(r.last()).getInt("code"));
    }

    @Test
    public void longPressSaveWritesJpeg() throws Exception {
        App app = new App();
        File a = png(app, "a.png");
        App.Results r = app.call("MImageBrowser", "openWithCallback", new JSONArray()
                .put(new JSONArray().put("file://" + a)).put(0).put(new JSONObject("{isSave:true,text:'mark'}")));
        ImagePagerActivity pager = launch(shadowOf(app.activity).getNextStartedActivity()).get();
        await(r, 2, "a.png");

        View photo = ((ImageFragment) page(pager, 0)).mPhotoView;
        long now = SystemClock.uptimeMillis();
        // A DOWN with no UP, then two seconds of idling, lets the long-press timeout fire and show
        // the save menu.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first menu item saves; code 5 marks the save as done.
        menu().performItemClick(null, 0, 0);
        await(r, 5, "");

        // Saves land under external storage in mysoft/<package>/<application label>.
        File dir = new File(Environment.getExternalStorageDirectory(), "mysoft/com.brivivex.ycgkfs/"
                + pager.getPackageManager().getApplicationLabel(pager.getApplicationInfo()));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        FileInputStream in = new FileInputStream(saved[0]);
        // FF D8 is the JPEG start-of-image marker, so the PNG source was written out as JPEG.
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
    }

    @Test
    public void toolbarGalleryPickExchangesPicture() throws Exception {
        App app = new App();
        File a = png(app, "a.png"), b = png(app, "b.png");
        App.Results r = app.call("MImageBrowser", "openWithCallback", new JSONArray()
                .put(new JSONArray().put("file://" + a)).put(0).put(new JSONObject("{toolBar:{isShow:true}}")));
        ImagePagerActivity pager = launch(shadowOf(app.activity).getNextStartedActivity()).get();
        BaseLoadImageFragment page = page(pager, 0);
        assertTrue(page instanceof ToolbarImageFragment);
        Robolectric.setupContentProvider(Media.class, "media");

        Media.path = b.getAbsolutePath();
        pick(pager, page);
        JSONObject data = await(r, 6, "exchangePath").getJSONObject("data");
        assertEquals("file://" + a, data.getString("imagePath"));
        assertEquals(b.getAbsolutePath(), data.getString("exchangePath"));
        // A gallery pick reports changeMode 2 with the old URL and the picked file's path.
        assertEquals(2, data.getInt("changeMode"));

        // A _data path to a file that doesn't exist makes the exchange fail with ERROR code
        // -10103.
        Media.path = new File(b.getParent(), "gone.png").getAbsolutePath();
        pick(pager, page);
        PluginResult error = r.last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals(-10103, json(error).getInt("code"));
        assertEquals("更换图片失败", json(error).getString("msg"));

        // With a null path the cursor has no _data column; the pick still yields exactly one new
        // error result and the cursor gets closed.
        Media.path = null;
        int results = r.list.size();
        pick(pager, page);
        assertEquals(results + 1, r.list.size());
        assertEquals(-10103, json(r.last()).getInt("code"));
        assertTrue(Media.cursor.isClosed());
    }

    @Test
    public void recreatedViewerKeepsPageAndCameraShot() throws Exception {
        App app = new App();
        File a = png(app, "a.png");
        App.Results r = app.call("MImageBrowser", "openWithCallback", new JSONArray().put(new JSONArray()
                .put("file://" + a).put("file://" + a)).put(0).put(new JSONObject("{toolBar:{isShow:true}}")));
        ActivityController<ImagePagerActivity> controller = launch(shadowOf(app.activity).getNextStartedActivity());
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // On page 1 the change button opens the menu, and its first item starts the camera for a
        // result; the request code is kept for after recreation.
        page(controller.get(), 1).getView().findViewById(R.id.tv_change_pic).performClick();
        menu().performItemClick(null, 0, 0);
        int camera = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        new GlobalImageBrowserParams.Builder().build();
        // recreate builds a new activity instance; the checks after it show the page index and the
        // pending camera shot survive it.
        controller.recreate();
        App.idle();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.view_pager)).getCurrentItem());
        shadowOf(controller.get()).callOnActivityResult(camera, Activity.RESULT_OK, null);
        // The camera result sent to the recreated activity still produces code 6 with a .png
        // exchange path.
        assertTrue(await(r, 6, "exchangePath").getJSONObject("data").getString("exchangePath").endsWith(".png"));
    }

    @Test
    public void sameFileNameOnTwoPathsIsCachedApart() throws Exception {
        App app = new App();
        // A blue and a red PNG, so the two response bodies differ.
        byte[][] bodies = {Files.readAllBytes(png(app, "1.png").toPath()), Files.readAllBytes(png(app, "2.png", Color.RED).toPath())};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Paths under /1/ get the first body and all others the second; both URLs end in
            // p.png.
            byte[] body = bodies[x.getRequestURI().getPath().startsWith("/1/") ? 0 : 1];
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        for (int i = 0; i < 2; i++) {
            App.Results r = app.call("MImageBrowser", "openWithCallback", new JSONArray().put(new JSONArray()
                    .put("http://127.0.0.1:" + server.getAddress().getPort() + "/" + (i + 1) + "/p.png")).put(0));
            launch(shadowOf(app.activity).getNextStartedActivity());
            // The same file name on two paths must map to two cache files, each holding its own
            // body.
            File cached = new File(await(r, 2, "p.png").getJSONObject("data").getString("path"));
            assertArrayEquals(bodies[i], Files.readAllBytes(cached.toPath()));
        }
        server.stop(0);
    }

    @Test
    public void videoPlayButtonAndWifiFollowCompletionStopsAndBreaks() throws Exception {
        App app = new App();
        File a = png(app, "a.png");
        app.call("MImageBrowser", "mixOpen", new JSONArray().put(new JSONArray()
                .put(new JSONObject().put("imgUrl", "file://" + a).put("videoPath", "http://localhost/v.mp4"))
                .put(new JSONObject().put("imgUrl", "file://" + a))).put(0));
        ImagePagerActivity pager = launch(shadowOf(app.activity).getNextStartedActivity()).get();
        ViewPager viewPager = pager.findViewById(R.id.view_pager);
        View view = page(pager, 0).getView(), video = view.findViewById(R.id.videoview), play = view.findViewById(R.id.image_play);

        // The big play button starts the video; after two seconds of idling the completion
        // listener is fired by hand.
        view.findViewById(R.id.image_play_big).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf((VideoView) video).getOnCompletionListener().onCompletion(null);
        // After completion the small play button must make the video view visible again.
        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());

        // Paging away and back, then play, must still show the video.
        viewPager.setCurrentItem(1, false);
        viewPager.setCurrentItem(0, false);
        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());

        // Switching from mobile to Wi-Fi and pressing play must keep the video visible.
        network(pager, ConnectivityManager.TYPE_MOBILE);
        network(pager, ConnectivityManager.TYPE_WIFI);
        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());

        // With another page current, a Wi-Fi change leaves the video thumbnail of page 0 visible.
        viewPager.setCurrentItem(1, false);
        network(pager, ConnectivityManager.TYPE_WIFI);
        assertEquals(View.VISIBLE, view.findViewById(R.id.videoThumb).getVisibility());
    }

    private static void network(ImagePagerActivity pager, int type) {
        // Marks a connected network of the given type as active, then broadcasts
        // CONNECTIVITY_ACTION so listeners re-read it; App.idle runs the receivers.
        shadowOf((ConnectivityManager) pager.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        pager.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.idle();
    }

    @Test
    public void mixOpenVideoPageSavesAfterDownload() throws Exception {
        App app = new App();
        File a = png(app, "a.png");
        String video = "http://localhost/v.mp4";
        App.Results r = app.call("MImageBrowser", "mixOpen", new JSONArray()
                .put(new JSONArray().put(new JSONObject().put("imgUrl", "file://" + a).put("videoPath", video))).put(0));
        // The request code is kept so the viewer can be closed through the App's activity at the
        // end.
        ShadowActivity.IntentForResult open = shadowOf(app.activity).getNextStartedActivityForResult();
        ActivityController<ImagePagerActivity> controller = launch(open.intent);
        BaseLoadImageFragment page = page(controller.get(), 0);
        assertTrue(page instanceof VideoFragment);
        Robolectric.setupContentProvider(Media.class, "media");

        // With no download path yet, save asks the page script with code 7 and the video URL and
        // shows the loading view.
        page.getView().findViewById(R.id.tv_save).performClick();
        App.idle();
        assertEquals(video, await(r, 7, video).getString("data"));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.head_loading).getVisibility());

        File download = png(app, "v.mp4");
        App.Results done = app.call("MImageBrowser", "videoSaveComplete", new JSONArray()
                .put(new JSONObject().put("videoPath", video).put("downloadPath", download.getAbsolutePath())));
        assertEquals(PluginResult.Status.OK.ordinal(), done.last().getStatus());
        // videoSaveComplete makes the plug-in start the pager again; delivering that intent as a
        // new intent hides the loading view and sets the page's download path.
        controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(View.GONE, page.getView().findViewById(R.id.head_loading).getVisibility());
        assertEquals(download.getAbsolutePath(), page.mMediaObj.getDownloadPath());

        page.getView().findViewById(R.id.tv_save).performClick();
        await(r, 5, "");
        // The second save inserts into Media with _data as the downloaded file and date_added as
        // lastModified in seconds.
        assertEquals(download.getAbsolutePath(), Media.inserted.getAsString("_data"));
        assertEquals(download.lastModified() / 1000, (long) Media.inserted.getAsLong("date_added"));

        shadowOf(app.activity).callOnActivityResult(open.requestCode, Activity.RESULT_OK, null);
        await(r, 4, "");
        // The videoSaveComplete call got only its own OK answer; the close event (code 4) went to
        // the open call's Results.
        assertEquals(1, done.list.size());
    }

    @Test
    public void emptyListsAndFailedLoadsAreErrors() throws Exception {
        App app = new App();
        PluginResult empty = app.call("MImageBrowser", "openWithCallback", new JSONArray("[[],0]")).last();
        // openWithCallback with an empty list answers code 3 inside the JSON message.
        assertEquals("{\"code\":3,\"data\":\"no image data\"}", empty.getMessage());
        for (String action : new String[]{"open", "mixOpen"}) {
            // open and mixOpen answer ERROR with plain text; for open a list with just an empty
            // URL counts as no image data.
            PluginResult result = app.call("MImageBrowser", action, new JSONArray("open".equals(action) ? "[[''],0]" : "[[],0]")).last();
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals("no image data", result.getStrMessage());
        }

        String missing = "file://" + new File(app.activity.getCacheDir(), "missing.png");
        App.Results r = app.call("MImageBrowser", "openWithCallback", new JSONArray().put(new JSONArray().put(missing)).put(0));
        launch(shadowOf(app.activity).getNextStartedActivity());
        JSONObject error = await(r, 3, "error://");
        assertEquals("error://Input/Output error", error.getJSONObject("data").getString("msg"));
    }

    private static void pick(ImagePagerActivity pager, BaseLoadImageFragment page) {
        page.getView().findViewById(R.id.tv_change_pic).performClick();
        // The second menu item starts an ACTION_PICK gallery request.
        menu().performItemClick(null, 1, 1);
        Intent pick = shadowOf(pager).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        App.idle();
    }

    /**
     * The list of the last support AlertDialog shown (the shell may show platform dialogs too).
     */
    private static ListView menu() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and skips any that aren't support AlertDialogs.
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof AlertDialog) {
                return ((AlertDialog) shown.get(i)).getListView();
            }
        }
    }

    private static ActivityController<ImagePagerActivity> launch(Intent intent) {
        ActivityController<ImagePagerActivity> controller =
                Robolectric.buildActivity(ImagePagerActivity.class, intent).setup();
        // Idling lets the pager attach its fragments before page() looks them up.
        App.idle();
        return controller;
    }

    private static BaseLoadImageFragment page(ImagePagerActivity pager, int position) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // Every attached fragment is cast to BaseLoadImageFragment; the AssertionError is
            // thrown only when none has the position.
            if (((BaseLoadImageFragment) f).mPosition == position) {
                return (BaseLoadImageFragment) f;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Runs the main looper until a result with the code and text arrives from the loader threads.
     */
    private static JSONObject await(App.Results r, int code, String text) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. The list is copied each round because
        // loader threads may append while it is read.
        for (int i = 0; i < 500; i++) {
            App.idle();
            for (PluginResult result : new ArrayList<>(r.list)) {
                // Android's org.json writes "/" as "\/", so escapes are undone before matching;
                // the code must match too.
                if (result.getMessage().replace("\\/", "/").contains(text) && json(result).optInt("code") == code) {
                    return json(result);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result " + code + " in\n" + r);
    }

    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    private static File png(App app, String name) throws Exception {
        return png(app, name, Color.BLUE);
    }

    private static File png(App app, String name, int color) throws Exception {
        // 40x30 ARGB_8888, filled with one color (blue unless given) and saved as a lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * MediaStore for the test: a query gives one row whose _data is path (no _data column when path
     * is null) and is kept; an insert is kept.
     */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can set and read them while the provider instance is created by
         * Robolectric; path stays set across calls until a test changes it.
         */
        static String path;
        static ContentValues inserted;
        static Cursor cursor;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The single column is "_data" when path is set and "title" when it is null, so a null
            // path gives a cursor without _data.
            MatrixCursor cursor = new MatrixCursor(new String[]{path == null ? "title" : "_data"});
            cursor.addRow(new Object[]{path});
            // The cursor is kept so the test can check it was closed.
            return Media.cursor = cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return uri;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
