/*
 * Draws text, possibly several lines split on newline, over a filled rectangle on a bitmap or
 * canvas. The static draw method creates an instance, resets the defaults, applies the caller's
 * colours and alignment, and then paints onto a Canvas that wraps the bitmap. drawWaterMark is the
 * only method that reads the instance state (paints, text, alignment, view size), so every setter
 * must be called before it. The text size follows the shorter side of the area and shrinks until
 * the widest line fits in 90% of the width, and the alignment value sets both where the box sits
 * and how lines are aligned inside it.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 绘制文字水印：文字绘制在背景色矩形上，位置由水平、竖直方向决定
 * 方向取值：1 - 左/上，2 - 居中，3 - 右/下（默认）
 */
public class DrawWaterMarkUtils {

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    /**
     * ARGB colour with alpha 0x40: black that is mostly transparent.
     */
    private static final int DEFAULT_RECT_COLOR = 0x40000000;
    private static final int ORIENT_START = 1;
    private static final int ORIENT_CENTER = 2;
    private static final int ORIENT_END = 3;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    /**
     * Values other than 1 or 2 are handled like 3, both by position and by the line alignment
     * factor.
     */
    private int horizontalOrientation = ORIENT_END;
    private int verticalOrientation = ORIENT_END;
    private int viewWidth;
    private int viewHeight;

    /**
     * 在位图上绘制水印，文字为空时不绘制；位图须为可修改的
     */
    public static void draw(String text, int verticalOrient, String textColor, int horizontalOrient,
                            String textBackground, Bitmap bitmap) {
        if (TextUtils.isEmpty(text) || bitmap == null) {
            return;
        }
        DrawWaterMarkUtils waterMark = new DrawWaterMarkUtils();
        waterMark.init();
        waterMark.setTextInfo(text);
        waterMark.setTextColor(textColor);
        waterMark.setTextRectColor(textBackground);
        waterMark.setTextHorizontalOrientation(horizontalOrient);
        waterMark.setTextVerticalOrientation(verticalOrient);
        waterMark.setViewRect(bitmap.getWidth(), bitmap.getHeight());
        // Canvas(bitmap) needs a mutable bitmap; an immutable one makes the constructor throw
        // IllegalStateException.
        waterMark.drawWaterMark(new Canvas(bitmap));
    }

    /**
     * 恢复默认设置：白色文字、#40000000 背景、右下角
     */
    public void init() {
        textPaint.setColor(DEFAULT_TEXT_COLOR);
        rectPaint.setColor(DEFAULT_RECT_COLOR);
        rectPaint.setStyle(Paint.Style.FILL);
        horizontalOrientation = ORIENT_END;
        verticalOrientation = ORIENT_END;
    }

    public void setTextInfo(String info) {
        text = info;
    }

    /**
     * @param color 背景色，如 "#8000FF00"
     */
    public void setTextRectColor(String color) {
        rectPaint.setColor(parseColor(color, rectPaint.getColor()));
    }

    /**
     * @param color 文字颜色，如 "#FF0000"
     */
    public void setTextColor(String color) {
        textPaint.setColor(parseColor(color, textPaint.getColor()));
    }

    public void setTextHorizontalOrientation(int orientation) {
        horizontalOrientation = orientation;
    }

    public void setTextVerticalOrientation(int orientation) {
        verticalOrientation = orientation;
    }

    /**
     * 设置绘制区域大小，未设置时使用画布大小
     */
    public void setViewRect(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void drawWaterMark(Canvas canvas) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A zero or negative view size falls back to the canvas size.
        int width = viewWidth > 0 ? viewWidth : canvas.getWidth();
        int height = viewHeight > 0 ? viewHeight : canvas.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        String[] lines = text.split("\n");

        // The starting size is the shorter side divided by 25; for a 1000x750 area that is 750 /
        // 25 = 30.
        float textSize = Math.min(width, height) / 25f;
        textPaint.setTextSize(textSize);
        float textWidth = maxLineWidth(lines);
        float maxWidth = width * 0.9f;
        // Example: if the widest line is 1200 px wide and the limit is 900, the size becomes 30 *
        // 900 / 1200 = 22.5, and the widths are measured again at that size.
        if (textWidth > maxWidth) {
            textSize = textSize * maxWidth / textWidth;
            textPaint.setTextSize(textSize);
            textWidth = maxLineWidth(lines);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Padding is half the final text size; it is used inside the box and as the box's margin
        // from the edge for start and end placement.
        float padding = textSize / 2;
        float rectWidth = textWidth + padding * 2;
        float rectHeight = lineHeight * lines.length + padding * 2;
        float left = position(horizontalOrientation, width, rectWidth, padding);
        float top = position(verticalOrientation, height, rectHeight, padding);
        canvas.drawRect(left, top, left + rectWidth, top + rectHeight, rectPaint);

        // Lines are aligned inside the box the same way the box is placed: left, centred, or right
        // against the widest line.
        float factor = horizontalOrientation == ORIENT_START ? 0f
                : horizontalOrientation == ORIENT_CENTER ? 0.5f : 1f;
        // ascent is negative, so subtracting it puts the tops of the first line's glyphs at the
        // inner padding; each later line moves down by descent minus ascent.
        float baseline = top + padding - fm.ascent;
        for (String line : lines) {
            float x = left + padding + (textWidth - textPaint.measureText(line)) * factor;
            canvas.drawText(line, x, baseline, textPaint);
            baseline += lineHeight;
        }
    }

    private float maxLineWidth(String[] lines) {
        float max = 0;
        for (String line : lines) {
            max = Math.max(max, textPaint.measureText(line));
        }
        return max;
    }

    /**
     * Example: total 1000, size 300 and margin 15 give 15 for start, 350 for centre and 685 for
     * end.
     */
    private static float position(int orientation, int total, float size, float margin) {
        switch (orientation) {
            case ORIENT_START:
                return margin;
            case ORIENT_CENTER:
                return (total - size) / 2;
            default:
                return total - size - margin;
        }
    }

    /**
     * An empty or unparseable string keeps the paint's current colour instead of throwing;
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB.
     */
    private static int parseColor(String color, int defColor) {
        if (TextUtils.isEmpty(color)) {
            return defColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defColor;
        }
    }
}
