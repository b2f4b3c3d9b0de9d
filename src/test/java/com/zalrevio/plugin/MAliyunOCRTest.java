/*
 * Drives the takephotoRecognition action of MAliyunOCR end to end: the permission check, the
 * CameraActivity shot cropped to the viewfinder frame, and OcrcardRecogActivity sending the image
 * to a local OCR API server started for each test. The helpers chain in this order: take calls the
 * action, answerPermissions plays the system permission screen, shoot presses the shutter and
 * feeds one preview frame, and await polls the looper for the late answer. The test expects
 * request_id to be the SHA-256 hex of the saved file and image_size its byte length, which ties
 * the answer to that exact file.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.zalrevio.App;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.plugin.ocr.CameraActivity;
import com.zalrevio.plugin.ocr.OcrcardRecogActivity;
import com.zalrevio.plugin.ocr.view.ViewfinderView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import standin.OcrCardApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A landscape 640x360 dp screen at mdpi is 640x360 px, the same size shoot emits for the preview
 * surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MAliyunOCRTest {
    /**
     * Order matters: answerPermissions pairs each grant value with the name at the same index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    private OcrCardApiServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = OcrCardApiServer.start();
        // Stored before the App is built, under OcrcardRecogActivity's key, so recognition
        // requests go to this test's server.
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), OcrcardRecogActivity.KEY_OCR_API_URL, server.url());
        app = new App();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private App.Results take(String appCode, String path) throws Exception {
        // frameColor is passed on as a CameraActivity intent extra, checked in
        // takePhotoRecognition.
        JSONObject options = new JSONObject().put("path", path).put("frameColor", "#FF0000");
        return app.call("MAliyunOCR", "takephotoRecognition", new JSONArray().put(appCode).put(options));
    }

    /** Runs the main looper until the plug-in has answered (the HTTP reply comes from another thread). */
    private static PluginResult await(App.Results results) throws Exception {
        // At most 500 rounds of App.idle plus a 10 ms sleep, about five seconds, stopping as soon
        // as any result arrives.
        for (int i = 0; i < 500 && results.list.isEmpty(); i++) {
            App.idle();
            Thread.sleep(10);
        }
        return results.last();
    }

    /** Answers the pending permission request as the system's permission screen does. */
    private void answerPermissions(int... grants) {
        // The plug-in asks for permissions through startActivityForResult, so the request shows up
        // as the next activity started for a result.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Extras use the names of the platform permission-result intent; grants[i] answers
        // PERMISSIONS[i].
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, data);
        App.idle();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Two lowercase hex digits per byte, so the 32-byte digest becomes a 64-character
            // string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Opens the camera screen, presses the shutter and hands the screen one preview frame. */
    private static ActivityController<CameraActivity> shoot(Intent intent) {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity camera = controller.get();
        SurfaceView surface = camera.findViewById(camera.getResources().getIdentifier("surfaceView", "id", camera.getPackageName()));
        // The fake surface reports a 640x360 change so the activity can set up the camera; idleFor
        // then runs 100 ms of posted work before the shutter is pressed.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 360);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        camera.findViewById(camera.getResources().getIdentifier("iv_kernel_camera", "id", camera.getPackageName())).performClick();
        // The private "camera" field gives the shadowed Camera that the preview callback runs on.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // NV21 holds a full Y plane plus interleaved VU at quarter size, so width*height*3/2
        // bytes; for example 640x480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // The multiplied index gives varying byte values rather than a constant frame.
            nv21[i] = (byte) (i * 31);
        }
        shadowOf(device).invokePreviewCallback(nv21);
        return controller;
    }

    @Test
    public void takePhotoRecognition() throws Exception {
        // Both permissions are granted up front, so no permission screen is started and
        // CameraActivity opens directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        File file = new File(app.activity.getFilesDir(), "ocr/card.jpg");
        App.Results results = take("code-1", "file://" + file);
        // No answer yet: the call stays pending until recognition finishes.
        assertTrue(results.toString(), results.list.isEmpty());

        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("savePath"));
        assertEquals("code-1", intent.getStringExtra("appCode"));
        assertEquals("#FF0000", intent.getStringExtra("frameColor"));

        ActivityController<CameraActivity> controller = shoot(intent);
        CameraActivity camera = controller.get();
        ViewfinderView viewfinder = camera.findViewById(camera.getResources().getIdentifier("myViewfinderView", "id", camera.getPackageName()));
        Rect frame = viewfinder.getFrame();
        assertTrue(frame.toString(), frame.width() > 0 && frame.height() > 0);

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved JPEG has the pixel size of the viewfinder frame, showing the shot was cropped
        // to it.
        assertEquals(frame.width(), saved.getWidth());
        assertEquals(frame.height(), saved.getHeight());
        assertTrue(camera.isFinishing());
        // The camera screen runs through the rest of its lifecycle before the recognition activity
        // is built from the intent it started.
        controller.pause().stop().destroy();

        Intent recog = shadowOf(camera).getNextStartedActivity();
        assertEquals(OcrcardRecogActivity.class.getName(), recog.getComponent().getClassName());
        Activity recogActivity = Robolectric.buildActivity(OcrcardRecogActivity.class, recog).setup().get();
        PluginResult result = await(results);
        assertEquals(results.toString(), PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject card = new JSONObject(result.getMessage());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(sha256(bytes), card.getString("request_id"));
        assertEquals(bytes.length, card.getInt("image_size"));
        assertTrue(recogActivity.isFinishing());

        // With no options object, the save path defaults to ocr_tmp.png in StorageUtils' images
        // directory.
        app.call("MAliyunOCR", "takephotoRecognition", new JSONArray().put("code-1"));
        assertEquals(StorageUtils.getImagesDir(app.activity) + File.separator + "ocr_tmp.png",
                shadowOf(app.activity).getNextStartedActivity().getStringExtra("savePath"));
    }

    @Test
    public void illegalPathAndPermissionsDenied() throws Exception {
        File plain = new File(app.activity.getFilesDir(), "plain");
        Files.write(plain.toPath(), new byte[]{1});
        // A regular file used as a parent directory makes the path invalid; the error comes back
        // as a plain string, not JSON.
        PluginResult result = take("code-1", plain + "/sub/card.jpg").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("路径不合法", result.getStrMessage());

        String path = new File(app.activity.getFilesDir(), "card.jpg").getPath();
        App.Results results = take("code-1", path);
        // Camera denied and storage granted: one denial is enough for the answer with code 1100.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(1100, new JSONObject(results.last().getMessage()).getInt("code"));
        // Drains the started activities: after a denial only permission requests were started and
        // no CameraActivity.
        for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The save path names an existing directory: the camera screen still finishes after the
        // shot, but the answer carries code -1.
        results = take("code-1", app.activity.getFilesDir().getPath());
        assertTrue(shoot(shadowOf(app.activity).getNextStartedActivity()).get().isFinishing());
        App.idle();
        assertEquals(-1, new JSONObject(results.last().getMessage()).getInt("code"));
    }

    @Test
    public void apiRefusesWithoutAppCode() throws Exception {
        String path = new File(app.activity.getFilesDir(), "card.jpg").getPath();
        // An empty appCode reaches the OCR server, which refuses the request.
        App.Results results = take("", path);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());

        // Three bytes written at the save path stand in for a shot, and the camera intent's extras
        // are reused to start OcrcardRecogActivity directly.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        intent.setClass(app.activity, OcrcardRecogActivity.class);
        Robolectric.buildActivity(OcrcardRecogActivity.class, intent).setup();
        PluginResult result = await(results);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject error = new JSONObject(result.getMessage());
        // The server's 401 status and its message are relayed as an ERROR whose JSON holds them as
        // code and msg.
        assertEquals(401, error.getInt("code"));
        assertEquals("Invalid AppCode", error.getString("msg"));
    }
}
