/*
 * Robolectric tests of the MPhoto plugin actions, called through App with a JSON array holding a
 * path and an options object. Each test takes the intent the plugin started on the host activity
 * and stands in for the other side, either by writing the expected file or by running the real
 * editor or cropper activity. It then returns the result and checks both the PluginResult and the
 * image left on disk. The static helpers write JPEGs, read image bounds, build arguments and poll
 * for answers that arrive asynchronously; CustomCameraActivityTest reuses them. The @Before method
 * empties FileProvider's static cache so each test's data directory is resolved afresh.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import com.lling.photopicker.PhotoPickerActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zalrevio.App;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MPhotoTest {

    /**
     * Creates the parent directories and writes a blank w x h JPEG at quality 90, then returns the
     * same File for chaining.
     */
    static File jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * FileProvider keeps the roots it read first in a static cache; each test has its own data dir.
     */
    @Before
    public void clearFileProviderCache() throws Exception {
        // sCache is private and static, so it is read by reflection and cleared through the null
        // instance.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static int[] size(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    static PluginResult await(App.Results results) throws InterruptedException {
        // Polls at most 500 times at 20 ms, idling the main looper each time, for actions that
        // answer from a background thread. The final idle runs anything posted after the first
        // answer, and last() returns the newest result.
        for (int i = 0; i < 500 && results.list.isEmpty(); i++) {
            Thread.sleep(20);
            App.idle();
        }
        App.idle();
        return results.last();
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    static JSONArray args(Object path, String options) throws Exception {
        // Arguments are [path, options]. The org.json parser accepts the unquoted keys and single
        // quotes used in the options strings.
        return new JSONArray().put(path).put(new JSONObject(options));
    }

    @Test
    public void takePhotoAnswersScaledPicture() throws Exception {
        App app = new App();
        grantCamera();
        File pic = new File(app.activity.getFilesDir(), "photo/a.jpg");
        App.Results r = app.call("MPhoto", "takePhoto", args("file://" + pic, "{reqWidth:300,reqHeight:400}"));
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brivivex.ycgkfs.FileProvider", uri.getAuthority());
        assertEquals("/files/photo/a.jpg", uri.getPath());
        // The test plays the camera app by writing a 1200x1600 output itself. Scaling it to fit
        // 300x400 is a factor of 4 on both sides.
        jpeg(pic, 1200, 1600);

        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(pic.getPath(), await(r).getStrMessage());
        int[] size = size(pic);
        assertTrue(Arrays.toString(size), size[0] > 0 && size[0] <= 300 && size[1] <= 400);
    }

    @Test
    public void albumProcessingPickerAndVideo() throws Exception {
        App app = new App();
        ShadowActivity host = shadowOf(app.activity);
        File dir = app.activity.getFilesDir();
        File src = jpeg(new File(dir, "src.jpg"), 1000, 2000);

        File picked = new File(dir, "out/picked.jpg");
        // photoAlbum with empty options still bounds the picked 1000x2000 image to a height of at
        // most 960.
        App.Results r = app.call("MPhoto", "photoAlbum", args(picked.getPath(), "{}"));
        Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals(picked.getPath(), await(r).getStrMessage());
        assertTrue(size(picked)[1] <= 960 && size(picked)[0] > 0);

        File processed = jpeg(new File(dir, "p.jpg"), 1000, 1000);
        // imageProcessing rewrites the file in place and answers without polling: 1000x1000
        // becomes 200 px wide.
        r = app.call("MPhoto", "imageProcessing", args(processed.getPath(), "{reqWidth:200,reqHeight:200}"));
        assertEquals(processed.getPath(), r.last().getStrMessage());
        assertEquals(200, size(processed)[0]);

        File turned = jpeg(new File(dir, "t.jpg"), 400, 300);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // An EXIF rotation of 90 with keepOriginSize turns the 400x300 file into 300x400, so the
        // rotation is applied and the size is kept.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        app.call("MPhoto", "imageProcessing", args(turned.getPath(), "{keepOriginSize:true}"));
        assertEquals("[300, 400]", Arrays.toString(size(turned)));

        File a = new File(dir, "many/a.jpg"), b = new File(dir, "many/b.jpg");
        // The argument is an array of target paths, and its length of 2 becomes the picker's
        // max_num.
        r = app.call("MPhoto", "customPhotoAlbum", new JSONArray().put(new JSONArray().put(a.getPath()).put(b.getPath())));
        Intent picker = host.getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(2, picker.getIntExtra("max_num", 0));
        // The picker returns two source paths. Each answer entry pairs a target path with code 0,
        // and both target files end up non-empty.
        host.receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result",
                new ArrayList<>(Arrays.asList(src.getPath(), processed.getPath()))));
        JSONArray answer = new JSONArray(await(r).getMessage());
        assertEquals(2, answer.length());
        assertEquals(b.getPath(), answer.getJSONObject(1).getString("path"));
        assertEquals(0, answer.getJSONObject(1).getInt("code"));
        assertTrue(a.length() > 0 && b.length() > 0);

        grantCamera();
        File video = new File(dir, "v/video.mp4");
        // saveToAlbum is set, and a 1x1 JPEG stands in for the recorded file. The media-store
        // insert records DATE_ADDED in seconds, which is lastModified / 1000.
        r = app.call("MPhoto", "takeVideo", args(video.getPath(), "{saveToAlbum:1}"));
        Intent record = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        jpeg(video, 1, 1);
        host.receiveResult(record, Activity.RESULT_OK, null);
        assertEquals(video.getPath(), r.last().getStrMessage());
        assertEquals(video.lastModified() / 1000, (long) shadowOf(app.activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsLong(MediaStore.Video.VideoColumns.DATE_ADDED));
    }

    @Test
    public void graffitiAndCropScreens() throws Exception {
        App app = new App();
        ShadowActivity host = shadowOf(app.activity);
        File pic = jpeg(new File(app.activity.getFilesDir(), "g.jpg"), 600, 800);
        App.Results r = app.call("MPhoto", "graffiti", args(pic.getPath(), "{reqWidth:300,reqHeight:400}"));
        Intent edit = host.getNextStartedActivityForResult().intent;
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
        View tuya = editor.findViewById(com.brivivex.ycgkfs.R.id.tuya);
        View undo = editor.findViewById(com.brivivex.ycgkfs.R.id.cancel);
        // Before any stroke the undo view is invisible and reoperate has zero width.
        assertEquals(View.INVISIBLE, undo.getVisibility());
        assertEquals(0, editor.findViewById(com.brivivex.ycgkfs.R.id.reoperate).getWidth());
        // One stroke from (10,10) to (80,90) makes undo visible.
        tuya.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tuya.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        tuya.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 90, 0));
        assertEquals(View.VISIBLE, undo.getVisibility());
        // The source is deleted before saving, so the file checked afterwards must have been
        // written by save.
        pic.delete();
        editor.findViewById(com.brivivex.ycgkfs.R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        host.receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(pic.getPath(), r.last().getStrMessage());
        int[] size = size(pic);
        assertTrue(Arrays.toString(size), size[0] > 0 && size[0] <= 300 && size[1] <= 400);
        // The aspect ratio is kept: width is within 1 px of 0.75 times the height, as in the
        // 600x800 source.
        assertEquals(size[1] * 0.75, size[0], 1);
        // With invalid image data no longer allowed, three bytes fail to decode, and the editor
        // finishes during create.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notImage = new File(pic.getParent(), "n.jpg");
        Files.write(notImage.toPath(), new byte[]{1, 2, 3});
        assertTrue(Robolectric.buildActivity(EditPhotoActivity.class,
                new Intent(edit).putExtra("imageUrl", notImage.getPath())).create().get().isFinishing());

        File wide = new File(app.activity.getFilesDir(), "wide.jpg");
        // albumGraffiti picks an image first and then opens the editor. 800x400 fitted to 300x300
        // scales by 800/300 and gives 300x150.
        r = app.call("MPhoto", "albumGraffiti", args(wide.getPath(), "{reqWidth:300,reqHeight:300}"));
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(new File(app.activity.getFilesDir(), "w.jpg"), 800, 400))));
        // The editor intent is started only after background work, so the test polls until one is
        // queued.
        for (int i = 0; i < 500 && host.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            App.idle();
        }
        edit = host.getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
        editor.findViewById(com.brivivex.ycgkfs.R.id.save).performClick();
        host.receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(wide.getPath(), r.last().getStrMessage());
        assertEquals("[300, 150]", Arrays.toString(size(wide)));

        jpeg(pic, 800, 600);
        // In fix mode with 300x500 requested, the 800x600 picture ends up 300x300 after clicking
        // the view with android.R.id.button1.
        r = app.call("MPhoto", "crop", args(pic.getPath(), "{mode:'fix',reqWidth:300,reqHeight:500}"));
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, started.requestCode);
        Intent crop = started.intent;
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        // Forwards whatever result code and intent UCropActivity set.
        host.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(pic.getPath(), r.last().getStrMessage());
        assertEquals(300, size(pic)[0]);
        assertEquals(300, size(pic)[1]);
    }

    @Test
    public void errorPaths() throws Exception {
        App app = new App();
        // An empty path is rejected at once with an ERROR status and a fixed message.
        App.Results r = app.call("MPhoto", "takePhoto", args("", "{}"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.last().getStatus());
        assertEquals("路径不能为空", r.last().getStrMessage());

        // A missing file answers with a JSON code of -1.
        r = app.call("MPhoto", "imageProcessing", args("/nonexistent/x.jpg", "{}"));
        assertEquals(-1, new JSONObject(r.last().getMessage()).getInt("code"));

        File pic = new File(app.activity.getFilesDir(), "c.jpg");
        r = app.call("MPhoto", "takePhoto", args(pic.getPath(), "{}"));
        // Without camera permission there is no answer yet; the plugin requests the permission
        // first.
        assertTrue(r.list.isEmpty());
        int code = shadowOf(app.activity).getLastRequestedPermission().requestCode;
        // Denial answers with code 1100 and starts one ACTION_REQUEST_PERMISSIONS intent, and the
        // null check shows nothing else was started.
        app.activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1100, new JSONObject(r.last().getMessage()).getInt("code"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());

        grantCamera();
        r = app.call("MPhoto", "takePhoto", args(pic.getPath(), "{}"));
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A canceled capture answers with code 999.
        assertEquals(999, new JSONObject(r.last().getMessage()).getInt("code"));
    }
}
