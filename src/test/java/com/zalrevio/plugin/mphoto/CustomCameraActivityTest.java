/*
 * Robolectric tests drive CustomCameraActivity through its own views on top of a shadowed Camera.
 * launch builds the activity and calls the preview's surface listener by hand, which opens the
 * camera and starts preview. Each test then clicks buttons, dispatches touches, or calls the
 * stored JPEG callback itself to stand in for the hardware. CameraShadow keeps the last opened
 * camera and the last JPEG callback in static fields, which setUp clears before each test. Some
 * tests begin with an MPhoto plugin call through App, run the started intent here, pass the
 * activity's result back to the host, and check what the plugin answers.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivivex.ycgkfs.R;
import com.zalrevio.App;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.mphoto.camera.PreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomCameraActivityTest.CameraShadow.class)
public class CustomCameraActivityTest {

    /**
     * Robolectric's camera, keeping the opened camera and the JPEG callback of takePicture.
     */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        /**
         * Camera most recently returned by open. It is static so tests can reach it without
         * holding a Camera, and setUp resets it.
         */
        static Camera opened;
        /**
         * JPEG callback from the latest takePicture. Tests call onPictureTaken on it themselves to
         * simulate the camera delivering a picture.
         */
        static Camera.PictureCallback jpeg;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open and records the result, so a lens switch that reopens
            // the camera moves opened to the new instance.
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is kept; shutter, raw and postview are dropped, and no
            // picture arrives until a test calls the stored callback.
            CameraShadow.jpeg = jpeg;
        }
    }

    @Before
    public void setUp() throws Exception {
        CameraShadow.opened = null;
        CameraShadow.jpeg = null;
        // Clears FileProvider's static root cache, the same step MPhotoTest runs before its own
        // tests, because each test has its own data directory.
        new MPhotoTest().clearFileProviderCache();
        // Both permissions are granted before any activity is built, so the plugin and the
        // activity pass their permission checks without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    static CustomCameraActivity launch(Intent intent) {
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
        PreviewView preview = activity.findViewById(R.id.texture);
        // The test calls the surface-available callback directly with a 1080x1920 surface. This is
        // what makes the preview open the camera and start previewing, as the first test asserts.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        return activity;
    }

    static Intent intent(File output) {
        // Builds the activity's intent without going through the plugin: the output path and
        // displayResult set to false.
        return new Intent(RuntimeEnvironment.getApplication(), CustomCameraActivity.class)
                .putExtra("output", output.getPath()).putExtra("displayResult", false);
    }

    @Test
    public void captureWritesPictureAndMPhotoAnswers() throws Exception {
        App app = new App();
        File pic = new File(app.activity.getFilesDir(), "cam/p.jpg");
        // With customCamera true, takePhoto starts CustomCameraActivity for a result instead of a
        // system capture intent, as the next assertion checks.
        App.Results r = app.call("MPhoto", "takePhoto", MPhotoTest.args(pic.getPath(), "{customCamera:true,displayResult:false}"));
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), intent.getComponent().getClassName());

        CustomCameraActivity camera = launch(intent);
        assertTrue(shadowOf(CameraShadow.opened).isPreviewing());
        // Capture reaches the shadow's takePicture, which only stores the JPEG callback.
        camera.findViewById(R.id.btn_capture).performClick();
        CountDownLatch saving = new CountDownLatch(1);
        // Reads the preview's mCameraSDK object and its mBackgroundHandler by reflection.
        Handler background = ReflectionHelpers.getField(ReflectionHelpers.getField(
                camera.findViewById(R.id.texture), "mCameraSDK"), "mBackgroundHandler");
        // Blocks the background thread on the latch, so work the picture callback posts there
        // cannot run yet. This lets the test show the activity is still open while saving is
        // pending.
        background.post(() -> {
            try {
                saving.await();
            } catch (InterruptedException ignored) {
            }
        });
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 480x640 JPEG at quality 90. The final byte comparison requires the activity to
        // write these bytes unchanged.
        Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CameraShadow.jpeg.onPictureTaken(jpeg.toByteArray(), CameraShadow.opened);
        App.idle();
        assertFalse(camera.isFinishing());
        saving.countDown();
        // Polls at most 250 times at 20 ms, about 5 seconds, and idles the main looper each time
        // so results posted back from the background thread can run.
        for (int i = 0; i < 250 && !camera.isFinishing(); i++) {
            Thread.sleep(20);
            App.idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(pic.toPath()));

        // Hands the camera's result back to the host with no data; MPhoto then answers with the
        // picture path.
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(pic.getPath(), MPhotoTest.await(r).getStrMessage());
    }

    @Test
    public void flashAlbumAndCancel() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File out = new File(dir, "album/out.jpg");
        CustomCameraActivity camera = launch(intent(out));
        Camera.Parameters parameters = CameraShadow.opened.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes("auto", "on", "off", "torch");
        CameraShadow.opened.setParameters(parameters);

        // Opening the flash menu and choosing open stores 2 and sets mode "on"; closing stores 3
        // and "off". The default of 1 passed to getInt would show that nothing was saved.
        camera.findViewById(R.id.btn_flash).performClick();
        camera.findViewById(R.id.btn_flash_open).performClick();
        assertEquals(2, PrefsUtils.getInt(camera, "custom_camera_flash_mode", 1));
        assertEquals("on", CameraShadow.opened.getParameters().getFlashMode());
        camera.findViewById(R.id.btn_flash_close).performClick();
        assertEquals(3, PrefsUtils.getInt(camera, "custom_camera_flash_mode", 1));
        assertEquals("off", CameraShadow.opened.getParameters().getFlashMode());

        File src = MPhotoTest.jpeg(new File(dir, "src.jpg"), 100, 100);
        // The album button starts ACTION_PICK. Returning a file URI makes the activity copy that
        // file to the output and finish with RESULT_OK, and the byte comparison shows the copy is
        // unchanged.
        camera.findViewById(R.id.btn_album).performClick();
        ShadowActivity shadow = shadowOf(camera);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath()));

        // A fresh launch, since the previous activity has finished; its launch updates
        // CameraShadow.opened.
        camera = launch(intent(out));
        camera.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void videoRecordingAnswersItsPath() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Recording needs camera 0 to be registered as back-facing and to have a 480p camcorder
        // profile.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 48000, 2));
        App app = new App();
        File dir = app.activity.getFilesDir();
        File video = new File(dir, "video/v.mp4");
        // The options carry the video path and a recordMaxTime of 5; the video path is what the
        // plugin answers with.
        App.Results r = app.call("MPhoto", "takePhoto", MPhotoTest.args(new File(dir, "p.jpg").getPath(),
                "{customCamera:true,videoPath:'" + video + "',recordMaxTime:5}"));
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        CustomCameraActivity camera = launch(intent);

        // record_label switches to record mode. The first capture click starts recording and the
        // second stops it.
        camera.findViewById(R.id.record_label).performClick();
        camera.findViewById(R.id.btn_capture).performClick();
        // After 2500 ms of main-looper time the label reads 00:02, so it shows whole elapsed
        // seconds.
        shadowOf(camera.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", ((TextView) camera.findViewById(R.id.centerText)).getText().toString());
        camera.findViewById(R.id.btn_capture).performClick();
        TextView use = camera.findViewById(R.id.btn_use_photo);
        assertEquals("使用视频", use.getText().toString());
        use.performClick();
        // The video result uses VIDEO_RESULT_OK rather than RESULT_OK and carries the path in the
        // videoPath extra.
        assertEquals(CustomCameraActivity.VIDEO_RESULT_OK, shadowOf(camera).getResultCode());
        Intent data = shadowOf(camera).getResultIntent();
        assertEquals(video.getPath(), data.getStringExtra("videoPath"));

        shadowOf(app.activity).receiveResult(intent, CustomCameraActivity.VIDEO_RESULT_OK, data);
        // r.last() is read without polling, so the plugin answers while it handles the result.
        assertEquals(video.getPath(), r.last().getStrMessage());
    }

    static CustomCameraActivity recordMode(int maxTime) {
        // A default CameraInfo has facing 0, which equals CAMERA_FACING_BACK. The profile is the
        // same 480p one the video test registers.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 48000, 2));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        CustomCameraActivity camera = launch(intent(new File(dir, "p.jpg"))
                .putExtra("videoOutput", new File(dir, "v.mp4").getPath()).putExtra("videoOutputMaxTime", maxTime));
        camera.findViewById(R.id.record_label).performClick();
        return camera;
    }

    @Test
    public void recorderFollowsLensSwitch() {
        CustomCameraActivity camera = recordMode(5);
        // The lens is switched before recording, so the recorder must be bound to the camera
        // reopened by the switch, which is CameraShadow.opened.
        camera.findViewById(R.id.btn_switchCamera).performClick();
        camera.findViewById(R.id.btn_capture).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(
                camera.findViewById(R.id.texture), "mCameraSDK"), "mMediaRecorder");
        assertSame(CameraShadow.opened, shadowOf(recorder).getCamera());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    @Test
    public void recordingStopsAtMaxTime() {
        CustomCameraActivity camera = recordMode(3);
        PreviewView preview = camera.findViewById(R.id.texture);
        camera.findViewById(R.id.btn_capture).performClick();
        shadowOf(camera.getMainLooper()).idleFor(Duration.ofMillis(3499));
        assertTrue(preview.isRecording());
        shadowOf(camera.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertFalse(preview.isRecording());
    }

    /**
     * Sends one touch event, pointer i at (xy[2i], xy[2i+1]).
     */
    static void touch(View view, int action, float... xy) {
        // Pointer count is xy.length / 2, and a trailing odd value is ignored. Pointer ids are 0,
        // 1, and so on.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Builds one event holding all pointers, with precision 1 and device, source, flags and
        // edge flags all set to 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsAndTapFocuses() {
        CustomCameraActivity camera = launch(intent(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg")));
        View preview = camera.findViewById(R.id.texture);
        Camera.Parameters parameters = CameraShadow.opened.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 10);
        // Zoom is marked supported with a maximum of 10, starting at 5.
        parameters.set("zoom", 5);
        touch(preview, MotionEvent.ACTION_DOWN, 0, 0);
        // The second pointer goes down at index 1, 600 px from the first.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 600, 0);
        // Spreading to 1200 and then 2400 px raises zoom only from 5 to 6. Narrowing to 400 px
        // brings it back to 5.
        touch(preview, MotionEvent.ACTION_MOVE, 0, 0, 1200, 0);
        touch(preview, MotionEvent.ACTION_MOVE, 0, 0, 2400, 0);
        assertEquals(6, CameraShadow.opened.getParameters().getZoom());
        touch(preview, MotionEvent.ACTION_MOVE, 0, 0, 400, 0);
        assertEquals(5, CameraShadow.opened.getParameters().getZoom());

        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFocusModes("fixed");
        parameters.setFocusMode("fixed");
        // A tap is a down and an up at the view's (0,0) corner.
        touch(preview, MotionEvent.ACTION_DOWN, 0, 0);
        touch(preview, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("fixed", CameraShadow.opened.getParameters().getFocusMode());
        // Focus areas use -1000 to 1000 coordinates. The corner tap gives a 200-unit square pinned
        // at x -1000 and y 1000, and the fixed focus mode is left unchanged.
        assertEquals(new Rect(-1000, 800, -800, 1000), CameraShadow.opened.getParameters().getFocusAreas().get(0).rect);
    }
}
