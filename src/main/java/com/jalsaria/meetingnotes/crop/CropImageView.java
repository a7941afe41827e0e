/*
 * Custom view that draws a bitmap scaled to fit and centred, dims everything outside a movable
 * crop rectangle, and maps that rectangle back to bitmap pixels on request. layoutImage recomputes
 * the display area whenever the bitmap or the view size changes, and resets the crop to cover the
 * whole image. On ACTION_DOWN, touch handling decides whether a corner handle was hit. Later moves
 * then either resize from that corner or drag the whole rectangle, both limited to the image. The
 * two rectangles are the state shared by touch handling, drawing and getCroppedImage.
 */
package com.jalsaria.meetingnotes.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 显示图片和一个可拖动的裁剪框：拖角调整大小，拖框内移动；触摸时显示三等分辅助线
 */
public class CropImageView extends View {

    public enum Guidelines {ON_TOUCH}

    public enum CropShape {RECTANGLE}

    /**
     * Touch radius around a corner, in pixels, and also the smallest width or height that resizing
     * allows.
     */
    private static final float HANDLE = 48;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**图片在控件中的显示区域和裁剪框，均为控件坐标*/
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private Bitmap bitmap;
    /**
     * True from down until up or cancel. onDraw shows the third-line guides only while this is
     * set.
     */
    private boolean touching;
    /**
     * Corner index from cornerAt for the current gesture; -1 means the gesture drags the rectangle
     * instead.
     */
    private int corner = -1;
    /**
     * Position of the previous event, used for drag deltas.
     */
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage();
    }

    /**图片按比例居中显示，裁剪框先覆盖整张图片*/
    private void layoutImage() {
        // Before the first layout the width is 0, so sizing waits for onSizeChanged.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // Uniform fit scale. A 1000x500 bitmap in a 500x800 view gets min(0.5, 1.6) = 0.5, so it
        // is drawn 500x250 and centred from y 275 to 525.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        cropRect.set(imageRect);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The corner is fixed once per gesture, so sliding onto another corner mid-gesture
                // does not change which one is resized.
                corner = cornerAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (corner >= 0) {
                    resize(x, y);
                } else if (cropRect.contains(lastX, lastY)) {
                    // The delta is clamped so the rectangle stays inside the image. With crop left
                    // 40, image left 10 and a move of -50, max(10 - 40, -50) gives -30, and the
                    // edge lands exactly on 10.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                }
                break;
            default:
                touching = false;
                corner = -1;
                break;
        }
        // Stored after every event, including down, so the first move measures from the touch
        // point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**0 左上，1 右上，2 左下，3 右下，-1 不在角上*/
    private int cornerAt(float x, float y) {
        // This order makes even indices the left edge and indices below 2 the top edge, which
        // resize relies on.
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.left, cropRect.bottom}, {cropRect.right, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < HANDLE && Math.abs(corners[i][1] - y) < HANDLE) {
                return i;
            }
        }
        return -1;
    }

    private void resize(float x, float y) {
        x = Math.max(imageRect.left, Math.min(imageRect.right, x));
        y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
        if (corner % 2 == 0) {
            // A moving edge stops HANDLE short of the opposite edge; for example, with right at
            // 300, left can reach at most 252.
            cropRect.left = Math.min(x, cropRect.right - HANDLE);
        } else {
            cropRect.right = Math.max(x, cropRect.left + HANDLE);
        }
        if (corner < 2) {
            cropRect.top = Math.min(y, cropRect.bottom - HANDLE);
        } else {
            cropRect.bottom = Math.max(y, cropRect.top + HANDLE);
        }
        // Keeping HANDLE apart can push an edge past the image, for example when left sits near
        // the image's right edge. Intersecting trims it back, so there the rectangle can end up
        // smaller than HANDLE.
        cropRect.intersect(imageRect);
    }

    /**裁剪框内的原图像素*/
    public Bitmap getCroppedImage() {
        // Display-to-bitmap factor, shared by both axes because layoutImage scales uniformly. For
        // a 1000-pixel-wide bitmap shown 500 wide, the factor is 2, so a crop starting 60 view
        // pixels into the image starts at bitmap column 120.
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.round((cropRect.left - imageRect.left) * scale);
        int top = Math.round((cropRect.top - imageRect.top) * scale);
        // Rounding can overshoot the bitmap edge by a pixel, so width and height are capped at
        // what remains after left and top.
        int width = Math.min(bitmap.getWidth() - left, Math.round(cropRect.width() * scale));
        int height = Math.min(bitmap.getHeight() - top, Math.round(cropRect.height() * scale));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        // Four dim bands are drawn: full-width strips above and below the crop, then side strips
        // at the crop's height, so no area is shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawRect(cropRect, paint);
        if (touching) {
            paint.setStrokeWidth(1);
            // Lines at one and two thirds of the width and height split the crop into a 3x3 grid.
            for (int i = 1; i < 3; i++) {
                float gx = cropRect.left + cropRect.width() * i / 3, gy = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(gx, cropRect.top, gx, cropRect.bottom, paint);
                canvas.drawLine(cropRect.left, gy, cropRect.right, gy, paint);
            }
        }
    }
}
