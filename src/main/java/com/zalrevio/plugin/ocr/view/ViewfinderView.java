/*
 * Draws a card-shaped frame centred in the view, dims everything outside it, and outlines it in a
 * colour read from CameraActivity.frameColor on every draw. getFrame is public, so other code can
 * use the same rectangle that onDraw paints.
 */
package com.zalrevio.plugin.ocr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrevio.plugin.ocr.CameraActivity;

/**
 * 名片取景框：框外加半透明遮罩，框线颜色为 CameraActivity.frameColor
 */
public class ViewfinderView extends View {
    /** 名片宽高比 90mm x 54mm */
    private static final float CARD_RATIO = 90f / 54f;
    /**
     * ARGB black with alpha 0x80, about half opaque.
     */
    private static final int MASK_COLOR = 0x80000000;
    private static final int DEFAULT_FRAME_COLOR = Color.GREEN;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return 取景框在本视图中的位置：居中，宽不超过视图宽的 70%，高不超过视图高的 80%
     */
    public Rect getFrame() {
        int width = getWidth();
        int height = getHeight();
        // Whichever limit is tighter sets the width. For a 1920x1080 view, 1344 is smaller than
        // 1440, giving a 1344x806 frame at left 288, top 137.
        int frameWidth = (int) Math.min(width * 0.7f, height * 0.8f * CARD_RATIO);
        int frameHeight = (int) (frameWidth / CARD_RATIO);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFrame();
        int width = getWidth();
        int height = getHeight();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // Four bands (above, left, right, below) cover only the outside, leaving the frame area
        // clear.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, never under 2 px.
        mPaint.setStrokeWidth(Math.max(2f, getResources().getDisplayMetrics().density * 2));
        mPaint.setColor(getFrameColor());
        canvas.drawRect(frame, mPaint);
    }

    /**
     * 颜色无法解析时使用绿色
     */
    private int getFrameColor() {
        try {
            // The colour is parsed on each draw, so a changed colour shows at the next redraw. Any
            // parse failure falls back to green.
            return Color.parseColor(CameraActivity.frameColor);
        } catch (Exception e) {
            return DEFAULT_FRAME_COLOR;
        }
    }
}
