/*
 * Stand-in for the PhotoPicker library's PhotoPickerActivity (the library is not served). Lists
 * the device's images from MediaStore, lets the user select up to "max_num" of them and returns
 * their paths, in the order picked, as the string list extra "picker_result".
 */
package com.lling.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds its screen in code: a title bar with back, title and done texts above a multiple-choice
 * list. The max_num extra defaults to 9 and is raised to at least 1. The colour extras fall back
 * to their defaults when missing or unparseable. Images are queried only once the read permission
 * is held; that permission is READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE before. If
 * it is denied, the list stays empty. Rows share indexes with mPaths, newest first, and only
 * existing files are kept. A check past the limit is undone with a toast. Done does nothing while
 * nothing is selected, and back cancels.
 */
public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_RESULT = "picker_result";
    private static final int REQ_PERM_READ = 1;

    private final ArrayList<String> mPaths = new ArrayList<>();
    private final ArrayList<String> mSelected = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private TextView mDone;
    private int mMaxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxNum = Math.max(1, getIntent().getIntExtra("max_num", 9));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setBackgroundColor(color("titleBarColor", "#464646"));
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = titleText("返回", color("backColor", "#FFFFFF"));
        TextView title = titleText("选择图片", color("titleColor", "#FFFFFF"));
        mDone = titleText("", color("titleColor", "#FFFFFF"));
        mDone.setId(android.R.id.button1);
        titleBar.addView(back);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(mDone);
        root.addView(titleBar);
        mListView = new ListView(this);
        mListView.setId(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateDone();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelected.isEmpty()) {
                    returnResult();
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mPaths.get(position);
                if (mListView.isItemChecked(position)) {
                    if (mSelected.size() >= mMaxNum) {
                        mListView.setItemChecked(position, false);
                        Toast.makeText(PhotoPickerActivity.this, "最多选择" + mMaxNum + "张", Toast.LENGTH_SHORT).show();
                    } else {
                        mSelected.add(path);
                    }
                } else {
                    mSelected.remove(path);
                }
                updateDone();
            }
        });

        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQ_PERM_READ);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PERM_READ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
            } else {
                Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadImages() {
        mPaths.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).isFile()) {
                        mPaths.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        mAdapter.clear();
        for (String path : mPaths) {
            mAdapter.add(new File(path).getName());
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(mSelected));
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateDone() {
        mDone.setText("完成(" + mSelected.size() + "/" + mMaxNum + ")");
    }

    private TextView titleText(String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(17);
        view.setPadding(30, 30, 30, 30);
        return view;
    }

    private int color(String key, String defColor) {
        String value = getIntent().getStringExtra(key);
        try {
            return Color.parseColor(value != null ? value : defColor);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(defColor);
        }
    }
}
