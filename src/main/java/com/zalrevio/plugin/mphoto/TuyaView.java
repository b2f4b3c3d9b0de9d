/*
 * A drawing view that shows a decoded photo fitted to its measured bounds and lets the user paint
 * freehand strokes over it. setImageLocalPath decodes and rotates the source bitmap, onMeasure
 * fits a display size to it, and onLayout scales the source into mBitmap, so the path must be set
 * before the view is measured or laid out. Touch events build mPath live, and on release each
 * stroke is copied with its own paint into savePaths, which onDraw replays over the image.
 * saveToSDCard burns the strokes into mBitmap, scales the result to the requested size, adds the
 * watermark and writes it over the source file.
 */
package com.zalrevio.plugin.mphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.MBitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View {
    private static final String TAG = "TuyaView";
    private static final float TOUCH_TOLERANCE = 4;// 允许绘图的最小距离
    private List<DrawPath> savePaths;// 保存绘制路径
    private Bitmap mBitmap;// 图片
    /**
     * Backed by mBitmap once resetBitmap runs; saveToSDCard draws through it, so anything drawn
     * here becomes part of the image itself rather than an on-screen overlay.
     */
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private float mX, mY;// 临时点坐标

    /**
     * onDraw maps 0 to red, 1 to blue and any other value to red; the mapping is applied to mPaint
     * at every draw.
     */
    private int color = 0;


    private Bitmap srcBitmap; // 源图
    private int maxWidth;//可以显示的最大宽度，目前的判断使用控件的宽度
    private int maxHeight;//可以显示的最大高度，目前的判断使用控件的高度
    private int viewWidth;//管理显示的图片宽度
    private int viewHeight;//管理显示的图片高度
    private String imgLocalPath;//当需要保存图片的时候使用
 
    private DrawWaterMarkUtils mDrawWaterMark;//绘制水印
    private OnDrawListener mOnDrawListener;

    public interface OnDrawListener{
        void onDrawPathFinish(TuyaView tuyaView);
    }

    public TuyaView(Context context) {
        super(context);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    public TuyaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    /**
     * 更改画笔颜色·
     * 这里的变更颜色主要是为了下次，绘制内容是。画笔颜色，和上次绘制的颜色不同
     *
     * @param color 颜色编号，0 为红色，1 为蓝色
     */
    public void changePaintColor(int color) {
        this.color = color;
    }

    //图片显示区域的大小控制

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // srcBitmap must already be decoded by setImageLocalPath, since calcShowArea reads its
        // size.
        maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        calcShowArea();

        L.d(TAG, "measureHeight:" + viewHeight + ", measureWidth:" + viewWidth);
    }

    //计算宽度和高度可以显示的区域
    private void calcShowArea() {
        // Example with max 1080x1500: a 600x2000 source gives 450x1500; an 800x1200 source gives
        // 1080x1620, capped to 1000x1500; a 3000x4000 source gives 1080x1440. A source exactly
        // maxWidth wide is handled by the first two branches.
        float srcWidth = srcBitmap.getWidth();
        float srcHeight = srcBitmap.getHeight();
        float rate;
        if (srcWidth <= maxWidth && srcHeight >= maxHeight) {//保持高度不变
            viewHeight = maxHeight;
            rate = srcHeight / viewHeight;
            viewWidth = (int) (srcWidth / rate);

        } else if (srcWidth <= maxWidth && srcHeight < maxHeight) {//保持宽度不变
            viewWidth = maxWidth;
            viewHeight = (int) (viewWidth / srcWidth * srcHeight);
        } else if (srcWidth >= maxWidth) { //保持宽度不变
            viewWidth = maxWidth;
            rate = srcWidth / viewWidth;
            viewHeight = (int) (srcHeight / rate);
        }

        // When the height is capped, the width is scaled by the same factor.
        if (viewHeight > maxHeight) {
            viewWidth = (int) (srcWidth * maxHeight / srcHeight);
            viewHeight = maxHeight;
        }

        // The view takes the fitted image size rather than the size offered by the spec, so the
        // drawing area matches the scaled bitmap exactly.
        setMeasuredDimension(viewWidth, viewHeight);



    }


    public void init() {
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);

        mPath = new Path();
        mCanvas = new Canvas();

        mDrawWaterMark = new DrawWaterMarkUtils();
        mDrawWaterMark.init();

    }


    /**
     * @return false - 图片无法解码，视图不能显示
     */
    public boolean setImageLocalPath(String localPath) {
        imgLocalPath = localPath;
        try {
            // The image is rotated according to its EXIF orientation. srcBitmap is null when the
            // file cannot be decoded.
            srcBitmap = MBitmapUtils.decodeFile(imgLocalPath, true);
            int degree = ExifHelper.getOrientation(localPath);
            Log.d(TAG, "orientation: " +degree);
            srcBitmap = MBitmapUtils.rotateBitmap(degree, srcBitmap);
            long ctm = System.currentTimeMillis();
            L.d(TAG, "used time:" + (System.currentTimeMillis() - ctm) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcBitmap != null;
    }


    @Override
    protected void onDraw(Canvas canvas) {//绘制图像
        // Only mPaint changes here, so the colour affects the stroke in progress; finished strokes
        // keep the paint copied for them in touch_up.
        switch (color) {
            case 0:
                mPaint.setColor(Color.RED);
                break;
            case 1:
                mPaint.setColor(Color.BLUE);
                break;
            default:
                mPaint.setColor(Color.RED);
                break;
        }

        canvas.drawColor(Color.BLACK);
        // The view size equals the bitmap size, so drawing at the origin fills the view; the black
        // fill shows only if the bitmap is smaller.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        drawPaths(canvas);
        if (showWaterMarkDrawing) {
            drawWaterMark(canvas);
        }
        // The live stroke is drawn last so it appears above saved strokes and the watermark.
        canvas.drawPath(mPath, mPaint);

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scaled bitmap is rebuilt only when the bounds change, because scaling the full
        // source is expensive.
        if(changed) {
            resetBitmap();
        }
    }
    /**
     * Controls only the on-screen preview; saveToSDCard draws the watermark into the saved image
     * whatever this flag is.
     */
    private boolean showWaterMarkDrawing = false;
    /**
     * 绘制水印
     *
     * @param canvas 画布
     */
    private void drawWaterMark(Canvas canvas) {
        mDrawWaterMark.drawWaterMark(canvas);
    }


    public void setTextInfo(String info) {
        mDrawWaterMark.setTextInfo(info);
    }

    public void showWaterMarkDrawing(boolean show) {
        showWaterMarkDrawing = show;
    }


    /**
     * 设置文字占位符背景色
     *
     * @param color: #8000FF00,16进制的字符串
     */
    public void setTextRectColor(String color) {
        mDrawWaterMark.setTextRectColor(color);
    }

    /**
     * 设置文字颜色
     *
     * @param color: #FF0000,16进制字符串
     */

    public void setTextColor(String color) {
        mDrawWaterMark.setTextColor(color);
    }

    /**
     * 设置文字水平方向的对齐方式
     */

    public void setTextHorizontalOrientation(int orientation) {
        mDrawWaterMark.setTextHorizontalOrientation(orientation);

    }

    /**
     * 设置文字竖直方向的对其方式
     */

    public void setTextVerticalOrientation(int orientation) {
        mDrawWaterMark.setTextVerticalOrientation(orientation);

    }


    private void drawPaths(Canvas canvas) {
        int savePathSize = savePaths.size();
        for (int i = 0; i < savePathSize; i++) {
            DrawPath drawPath = savePaths.get(i);
            canvas.drawPath(drawPath.path, drawPath.paint);
        }
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 pixels on both axes are dropped, so jitter adds no segments. Example: from
        // (0,0), a move to (3,3) is ignored, while a move to (10,2) adds a curve through control
        // point (0,0) ending at the midpoint (5,1).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);// 设置贝塞尔曲线的操作点为起点和终点的一半
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
        mPath.lineTo(x, y);
        // 将一条完整的路径保存下来
        Path cPath = new Path();
        // mPath is reset and reused for the next stroke, so the saved stroke needs its own copy of
        // the path and of the paint.
        cPath.set(mPath);

        savePaths.add(new DrawPath(cPath, new Paint(mPaint)));
        mPath.reset(); // 重置路径
        if(mOnDrawListener != null) {
            mOnDrawListener.onDrawPathFinish(this);
        }

    }

    private void resetBitmap() {
        Matrix matrix = new Matrix();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        // Separate x and y factors stretch the source to exactly the view size. Example: a
        // 3000x4000 source in a 1080x1440 view gives 0.36 on both axes.
        float wEx = (float) viewWidth / srcWidth;
        float hEx = (float) viewHeight / srcHeight;
        matrix.postScale(wEx, hEx);
        mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
        L.d(TAG, "mBitmap.isMutable=" +mBitmap.isMutable() + ",srcBitmap.mutable:" + srcBitmap.isMutable());

        mCanvas.setBitmap(mBitmap);
    }

    public void undo() {
        L.i(TAG,"undo");
        if (savePaths.size() > 0) {
            savePaths.remove(savePaths.size() - 1);
            if (mBitmap != null) {
                // saveToSDCard may already have drawn strokes permanently into mBitmap, so it is
                // rebuilt from the untouched source to drop the removed stroke.
                mBitmap.recycle();
                resetBitmap();
                invalidate();
            }
        }
    }

    public boolean canUndo() {
        return savePaths.size() > 0;
    }


    public void redo() {
        if (savePaths != null && savePaths.size() > 0) {
            savePaths.clear();
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                invalidate();
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the view keeps receiving the move and up
        // events after the down.
        return true;
    }


    //保存图片

    /**
     * 保存的图片尺寸不超过请求的尺寸，横图时请求的宽高互换
     *
     * @param options:保存到SDCard需要的一些参数
     * @throws IOException 写入文件失败时抛出
     */

    public void saveToSDCard(PhotoOptions options) throws IOException {
        // Strokes are drawn permanently into mBitmap before scaling. For a landscape image the
        // requested sizes swap: a 1440x1080 image with req 720x1280 is saved at 960x720.
        drawPaths(mCanvas);
        float scale = MBitmapUtils.fitScale(mBitmap.getWidth(), mBitmap.getHeight(), options.reqWidth, options.reqHeight);
        int w = Math.round(mBitmap.getWidth() * scale);
        int h = Math.round(mBitmap.getHeight() * scale);
        Log.d(TAG, "mBitmap.getWidth()="+mBitmap.getWidth() + "mBitmap.getHeight()="+mBitmap.getHeight());
        Log.d(TAG, "saveToSDCard() called with: dstWidth = [" + w +"]");
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        // The canvas is pointed at the scaled copy so the watermark is laid out for the output
        // size, then switched back so mCanvas again draws into mBitmap.
        mCanvas.setBitmap(resizeBitmap);
        mDrawWaterMark.setViewRect(w, h);
        drawWaterMark(mCanvas);
        mCanvas.setBitmap(mBitmap);
        MBitmapUtils.bitmapSaveToFile(resizeBitmap, imgLocalPath, options.ratio);
        MBitmapUtils.recycle(resizeBitmap);
    }


    //绘制图像
    private void drawBitmap() {
        drawPaths(mCanvas);
        drawWaterMark(mCanvas);
    }

    public void release() {
        MBitmapUtils.recycle(mBitmap);
        MBitmapUtils.recycle(srcBitmap);

    }
    public void registerOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    public void unRegisterOnDrawListener() {
        mOnDrawListener = null;
    }

    private class DrawPath {
        public Path path;
        public Paint paint;

        public DrawPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

}
