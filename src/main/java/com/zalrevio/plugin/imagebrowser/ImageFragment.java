/*
 * Fragment page that shows a still image in a zoomable PhotoView. Tapping the photo closes the
 * activity, and when enabled at creation a long press offers a save dialog. Saving runs on a
 * background thread that copies the displayed bitmap, optionally draws a watermark on the copy and
 * writes it as a JPEG under external storage. It then asks the media scanner to index the file,
 * broadcasts a save event and shows a toast on the UI thread, while errors go to the host's
 * onError with code -1. Subclasses can add views to the page through onAttachView.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BaseLoadImageFragment {

    /**
     * The long-press flag is read from the global parameters at creation and stored in the
     * arguments, so later changes to the global setting do not affect an existing page.
     */
    public static ImageFragment create(
            MImageBrowser.MediaObj mediaObj, int position, int total) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = getBundle(mediaObj, position, total);
        args.putBoolean(PARAM_SAVE_ON_LONG_PRESS,
                GlobalImageBrowserParams.getInstance().SaveOnlongPress());
        fragment.setArguments(args);
        return fragment;
    }
    protected PhotoView mPhotoView;
    private ProgressBar mProgressBar;




    public static final String PARAM_SAVE_ON_LONG_PRESS = "saveOnlongPress";
    public static final String TAG = "ImageFragment";
    private boolean saveOnlongPress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        // Defaults to false when the argument is missing, so a fragment whose arguments lack the
        // flag never offers the save dialog.
        saveOnlongPress = bundle.getBoolean(PARAM_SAVE_ON_LONG_PRESS, false);
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class onCreateView calls this first and then looks up its shared views in the
        // returned layout.
        View imageLayout = inflater.inflate(ResourceUtils.layout(getActivity(), "item_pager_image"), container, false);
        mPhotoView = (PhotoView) imageLayout.findViewById(ResourceUtils.id(getActivity(), "image"));
        mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                L.i(TAG, "onPhotoTap() called with: view = [" + view + "], x = [" + x + "], y = [" + y + "]");
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (saveOnlongPress) {
                    showPressLongDialog();
                }
                // The long press is always consumed, even when saving is disabled.
                return true;
            }
        });

        mProgressBar = (ProgressBar) imageLayout.findViewById(ResourceUtils.id(getActivity(), "loading"));

        L.i(TAG, "onCreateView() called with: imageLayout = [" + imageLayout + "]");
        // onAttachView is called only when the root of the inflated layout is a RelativeLayout.
        if(imageLayout instanceof RelativeLayout){
            onAttachView(inflater, ((RelativeLayout)imageLayout),savedInstanceState);
        }
        return imageLayout;
    }

    @Override
    public ImageView getImageView() {
        return mPhotoView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    protected void onAttachView(LayoutInflater inflater, RelativeLayout imageLayout, Bundle savedInstanceState) {
    }

    private void showPressLongDialog() {
        if (mActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setItems(new String[]{"保存图片"}, new DialogInterface.OnClickListener() {//添加列表
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    // The dialog has a single item, so index 0 is the only choice.
                    switch (which) {
                        case 0: // 保存图片
                            saveImg();
                            break;
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    protected void saveImg() {
        if (mActivity != null && mPhotoView != null) {
            // Bitmap work and file I/O run off the UI thread; only the toast is posted back with
            // runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // If the PhotoView's drawable is not a BitmapDrawable, the cast throws and
                        // the catch below reports the failure.
                        Bitmap currentBitmap = ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap();
                        // The watermark is drawn on a copy of the same size and config, leaving
                        // the bitmap shown in the PhotoView untouched.
                        Bitmap copyBitmap = copy(currentBitmap,Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), currentBitmap.getConfig()));
                        // 重绘水印
                        WaterPhotoOptions mOptions = GlobalImageBrowserParams.getInstance()
                                .getWaterPhotoOptions();
                        if (mOptions != null) {
                            DrawWaterMarkUtils.draw(mOptions.text,
                                    mOptions.text_vertical_orient,
                                    mOptions.textColor,
                                    mOptions.text_horizontal_orient,
                                    mOptions.textBackground,
                                    copyBitmap);
                        }
                        File file = insertImg(copyBitmap);
                        // The media scanner broadcast makes the new file visible in the system
                        // gallery.
                        mActivity.sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(file)));
                        // Only the copy is recycled, because the displayed bitmap is still in use.
                        MBitmapUtils.recycle(copyBitmap);
                        LocalBroadcastManager.getInstance(
                                mActivity.getApplicationContext()).sendBroadcast(
                                new Intent("com.zalrevio.image.save"));
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast toast =Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT);
                                VdsAgent.showToast(toast);
                            }
                        });
                    } catch (Exception e) {
                        // Any exception from copying, watermarking, writing or broadcasting ends
                        // here and is passed to the host as error code -1 with the exception
                        // message.
                        L.e(TAG, "" + e);
                        if (mOnFragmentInteractionListener != null) {
                            mOnFragmentInteractionListener.onError(
                                    -1, "save fail :" + e.getMessage());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Draws the source onto the target with an identity matrix and no paint, so pixels are copied
     * at the origin without scaling.
     */
    private Bitmap copy(Bitmap sourceBitmap, Bitmap copyBitmap) {
        Canvas canvas = new Canvas(copyBitmap);
        canvas.drawBitmap(sourceBitmap, new Matrix(), null);
        return copyBitmap;
    }

    /**
     * Writes the bitmap to <external storage>/mysoft/<package name>/<app label>/<current
     * millis>.jpg at JPEG quality 75, creating the directories first, and returns the file.
     * Returns null when either the bitmap or the activity is null.
     */
    private File insertImg(Bitmap source) throws Exception {
        if (source == null || mActivity == null) {
            return null;
        }
        ApplicationInfo info = mActivity.getApplicationInfo();
        String appName = (String) mActivity.getPackageManager().getApplicationLabel(
                info);

        String externalRoot = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String mysoft = externalRoot + File.separator + "mysoft";
        String photo = mysoft + File.separator + mActivity.getPackageName()
                + File.separator + appName;

        File dir = new File(photo);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        // The stream is closed in finally, so a failed compress or flush still releases the file
        // handle before the exception reaches saveImg.
        try {
            source.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
        } finally {
            fos.close();
        }
        return file;
    }

}
