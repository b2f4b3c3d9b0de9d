/*
 * Edits one local image: the path and a PhotoOptions arrive as the "imageUrl" and "photoOption"
 * extras, and both feed a TuyaView set up with the configured watermark text. Red and blue buttons
 * pick the paint color, and the undo button and back key step back drawn strokes. Save calls
 * saveToSDCard and returns RESULT_OK with the same path. The retake button also returns RESULT_OK
 * but with no data, so a caller tells the two apart by the result Intent.
 */
package com.zalrevio.plugin.mphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;

import java.io.IOException;

public class EditPhotoActivity extends Activity {
    private String imageUrl;

    private TuyaView tuyaView;
    private View back;
    private ImageView iv_red;
    private ImageView iv_blue;
    private TextView tv_save;
    private TextView tv_cancel;
    private PhotoOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageUrl = getIntent().getStringExtra("imageUrl");
        // initView reads fields of mOptions without a null check, so the "photoOption" extra is
        // required.
        mOptions = getIntent().getParcelableExtra("photoOption");

        setContentView(ResourceUtils.layout(this, "photo_activity_edit"));

        initView();
    }

    private void initView() {
        back = findViewById(ResourceUtils.id(this, "btn_back"));

        TextView title = (TextView) findViewById(ResourceUtils.id(this, "tv_title"));
        title.setText("编辑照片");

        TextView retake = (TextView) findViewById(ResourceUtils.id(this, "reoperate"));
        // The label depends on reOperation. With showReOperation false, or any other reOperation
        // value, the button has empty text but keeps its click listener.
        if (mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_CAMERA) {
            retake.setText("重拍");
        } else if (mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_PHOTO) {
            retake.setText("重选");
        } else {
            retake.setText("");
        }
        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                setResult(RESULT_OK);
                finish();
            }
        });

        tuyaView = (TuyaView) findViewById(ResourceUtils.id(this, "tuya"));
        // If the image cannot be loaded, the activity closes at once and none of the later
        // listeners are registered.
        if (!tuyaView.setImageLocalPath(imageUrl)) {
            finish();
            return;
        }

        tuyaView.showWaterMarkDrawing(mOptions.showWaterMarkDrawing);
        tuyaView.setTextInfo(mOptions.text);

        tuyaView.setTextColor(mOptions.textColor);
        tuyaView.setTextRectColor(mOptions.textBackground);

        tuyaView.setTextHorizontalOrientation(mOptions.text_horizontal_orient);
        tuyaView.setTextVerticalOrientation(mOptions.text_vertical_orient);

        iv_red = (ImageView) findViewById(ResourceUtils.id(this, "read"));
        iv_blue = (ImageView) findViewById(ResourceUtils.id(this, "blue"));
        tv_save = (TextView) findViewById(ResourceUtils.id(this, "save"));
        tv_cancel = (TextView) findViewById(ResourceUtils.id(this, "cancel"));
        // Hidden at first because nothing has been drawn; updateTV keeps it in step with canUndo
        // after each stroke and each undo.
        tv_cancel.setVisibility(View.INVISIBLE);
        tuyaView.registerOnDrawListener(new TuyaView.OnDrawListener() {
            @Override
            public void onDrawPathFinish(TuyaView view) {
                updateTV(view);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                EditPhotoActivity.this.finish();
            }
        });

        iv_red.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Index 0 goes with the red highlight and 1 with blue; both backgrounds are reset
                // so only the chosen color looks selected.
                tuyaView.changePaintColor(0);
                iv_red.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(), "icon_draw_red_selected"));
                iv_blue.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(), "icon_draw_blue"));
            }
        });
        iv_blue.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                tuyaView.changePaintColor(1);
                iv_red.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(), "icon_draw_red"));
                iv_blue.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(), "icon_draw_blue_selected"));
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                try {
                    // On IOException the trace is printed and the activity stays open with no
                    // result set.
                    tuyaView.saveToSDCard(mOptions);
                    Intent intent = new Intent();
                    intent.putExtra("imageUrl", imageUrl);
                    EditPhotoActivity.this.setResult(RESULT_OK, intent);
                    EditPhotoActivity.this.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                tuyaView.undo();
                updateTV(tuyaView);
            }
        });

    }

    /**
     * Shows the undo button only while the view reports something to undo; INVISIBLE keeps its
     * layout space so nothing shifts.
     */
    private void updateTV(TuyaView view) {
        if (view.canUndo()) {
            tv_cancel.setVisibility(View.VISIBLE);
        } else {
            tv_cancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcesed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tuyaView.canUndo()) {
                tuyaView.undo();
                updateTV(tuyaView);
                isProcesed = true;
            }
        }
        if (isProcesed) {
            return isProcesed;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tuyaView != null) {
            tuyaView.unRegisterOnDrawListener();
            tuyaView.release();
        }
    }

}
