/*
 * Adds a bottom toolbar under the photo view of the base image page and, when the toolbar params
 * allow it, lets the user replace the picture. The change button opens a dialog built from the
 * configured option codes; the chosen row either starts the camera with a new target file or
 * starts the image picker. onActivityResult turns either result into a file path, broadcasts the
 * old URL with the new path and mode, shows the decoded bitmap and rewrites the media object's
 * URL. The pending camera file goes through the saved state, so a result delivered to a recreated
 * fragment still finds it.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image page with a bottom toolbar whose button replaces the shown picture from the camera or the
 * gallery. The result is announced on the local broadcast "com.zalrevio.image.exchange".
 */
public class ToolbarImageFragment extends ImageFragment {

    /**
     * Inflated toolbar pinned to the parent's bottom; the photo view is laid out above it by id.
     */
    private View mToolbarRela;
    private TextView mChangeImg;

    /**
     * Target of the pending camera capture, assigned just before the camera starts and read back
     * in onActivityResult.
     */
    private File cameraFile;
    /**
     * Request codes that tell a picker result from a camera result in onActivityResult.
     */
    private int REQUEST_PIC = 1;
    private int REQUEST_CAMER = 2;

    /**
     * Extends the base page bundle with the global "saveOnlongPress" flag, read once when the
     * fragment is created.
     */
    public static ToolbarImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int mediaCount) {
        ToolbarImageFragment fragment = new ToolbarImageFragment();
        Bundle arguments = getBundle(mediaObj, position, mediaCount);
        arguments.putBoolean("saveOnlongPress",GlobalImageBrowserParams.getInstance().SaveOnlongPress());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onAttachView(LayoutInflater layoutInflater, RelativeLayout parent, Bundle savedInstanceState) {
        L.i("ImageFragment","onAttachView() called with: inflater = [" + layoutInflater + "], savedInstanceState = [" + savedInstanceState + "]");

        mToolbarRela = layoutInflater.inflate(ResourceUtils.layout("imagebrowser_item_toolbar"), null);
        mChangeImg = (TextView) mToolbarRela.findViewById(ResourceUtils.id("tv_change_pic"));
        // Only the change button is hidden when there are no toolbar params or they turn it off;
        // the bar itself is still added.
        if(GlobalImageBrowserParams.getInstance().getToolbarParams() == null
                || !GlobalImageBrowserParams.getInstance().getToolbarParams().showChange()){
            mChangeImg.setVisibility(View.GONE);
        }
        // 45dp converted to pixels and truncated by the cast, e.g. density 2.0 gives 90 and
        // density 1.5 gives 67.
        int height = (int) (45 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mToolbarRela.setLayoutParams(param);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPhotoView.getLayoutParams();
        // The ABOVE rule names the toolbar by view id, so the photo view ends where the bar begins
        // instead of being covered by it.
        params.addRule(RelativeLayout.ABOVE, mToolbarRela.getId());
        mPhotoView.setLayoutParams(params);

        parent.addView(mToolbarRela);

        registerEvent();
        // Pairs with onSaveInstanceState, restoring the camera target so a capture finished during
        // recreation can still be read.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraFile", cameraFile);
    }

    private void registerEvent(){
        mChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePictureClick();
            }
        });
    }

    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        saveImg();
    }

    /**
     * 点击替换
     */
    private void onChangePictureClick() {
        if (mActivity == null)
            return;
        // Without toolbar params the click does nothing and no dialog opens.
        final GlobalImageBrowserParams.ToolbarParams params = GlobalImageBrowserParams.getInstance().getToolbarParams();
        if (params == null) {
            return;
        }
        // Only codes 1 (camera) and 2 (picker) become dialog rows, and codes keeps one code per
        // row so a clicked index maps back to its action; options {2, 9, 1} give two rows with
        // codes [2, 1].
        final int[] changeOption = params.getSavePhotoOptions();

        List<String> list = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < changeOption.length; i++) {
            if (changeOption[i] == 1) {
                list.add("拍照");
                codes.add(1);
            } else if (changeOption[i] == 2) {
                list.add("相册选取");
                codes.add(2);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (codes.get(which)) {
                    case 1:
                        try {
                            Uri uri;
                            Intent intent = new Intent();
                            // Named by the current time in milliseconds with a .png extension,
                            // inside the app's images directory, and stored in the field before
                            // launch because the result intent carries no path.
                            cameraFile = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + ".png");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName()+".FileProvider", cameraFile);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                            } else {
                                uri = Uri.fromFile(cameraFile);
                            }
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(intent, REQUEST_CAMER);
                        } catch (Exception e) {
                            L.d("ImageFragment", "启动相机失败:" + e.getMessage());
                        }
                        break;
                    case 2:
                        Intent intent = new Intent(
                                "android.intent.action.PICK",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, REQUEST_PIC);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the dialog without starting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.i("ImageFragment","onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // changeMode is 1 for a camera result and 2 for a picker result; results other than
        // RESULT_OK change nothing.
        int changeMode = -1;
        if (resultCode == mActivity.RESULT_OK) {
            String path = "";
            //相机
            if (requestCode == REQUEST_CAMER) {
                changeMode = 1;
                // The camera writes into the prepared file, so its path is the stored one; with no
                // stored file the path stays empty.
                if (cameraFile != null) {
                    path = cameraFile.getAbsolutePath();
                }
            } else if (requestCode == REQUEST_PIC) {//相册
                changeMode = 2;
                Uri imgUri = data.getData();
                // The picked URI must resolve to an existing file; otherwise the listener gets
                // error -10103 and nothing is broadcast or shown.
                path = uriToFilePath(imgUri);
                if (!FileUtils.isExistFile(path)) {
                    if (mOnFragmentInteractionListener != null) {
                        mOnFragmentInteractionListener.onError(-10103, "更换图片失败");
                    }
                    return;
                }
            }
            //告诉上层自己需要被换图
            Intent intent = new Intent();
            // The old URL is read here, before it is rewritten below, so receivers can match the
            // item being replaced.
            intent.putExtra("imagePath", mMediaObj.getImgUrl());
            intent.putExtra("exchangePath", path);
            intent.putExtra("changeMode", changeMode);
            intent.setAction("com.zalrevio.image.exchange");
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);

            //显示新换的照片
            mPhotoView.setImageBitmap(MBitmapUtils.decodeFile(path));
            if (!path.startsWith("file://"))
                mMediaObj.setImgUrl("file://" + path);
        }

    }

    /**
     * 通过uri获取文件的绝对路径
     */
    private String uriToFilePath(Uri uri) {
        // Returns null when the uri or activity is null or the query gives no cursor. Returns ""
        // when the cursor has no rows or no data column.
        String path = null;
        if (uri != null && mActivity != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // The index is -1 when the provider has no DATA column, which leaves the path
                // empty.
                int colunm_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = "";
                if (colunm_index != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(colunm_index);
                }
                // The cursor is closed on every path once the query returned one.
                cursor.close();
            }
        } else {
            L.d("ImageFragment", "uriToFilePath uri=null");
        }
        return path;
    }

}
