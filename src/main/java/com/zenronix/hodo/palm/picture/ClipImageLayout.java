/*
 * Shows a bitmap decoded from a file behind a translucent overlay with a clear crop window, and
 * cuts out the part of the bitmap under that window. frame() computes the window from the current
 * view size, padding and proportion. Both the overlay's drawing and clip() use that same method,
 * so the area the user sees framed is the area that gets cut.
 */
package com.zenronix.hodo.palm.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 剪切图片的布局：图片铺满布局，其上是按比例（宽:高）、左右留边距的剪切框，clip() 取出框内的图片。
 */
public class ClipImageLayout extends FrameLayout {

    private final ImageView imageView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int horizontalPadding;
    private int proportionWidth = 1;
    private int proportionHeight = 1;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the ImageView, so it is drawn on top of the image.
        addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                RectF frame = frame();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xAA000000);
                // Four dark bands cover the areas above, below, left and right of the window and
                // leave the window itself clear; the white 2-pixel outline is drawn last.
                canvas.drawRect(0, 0, getWidth(), frame.top, paint);
                canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
                canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
                canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(frame, paint);
            }
        }, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 剪切框左右的边距，单位 dp */
    public void setHorizontalPadding(int dp) {
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
        invalidate();
    }

    /** 剪切框的宽高比 */
    public void setProportion(int width, int height) {
        proportionWidth = width;
        proportionHeight = height;
        invalidate();
    }

    /** 显示该路径的图片 */
    public void setImageDrawable(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    private RectF frame() {
        float width = getWidth() - 2 * horizontalPadding;
        // Height follows the ratio unless that would exceed the view; then the window spans the
        // full height and the ratio is not kept. Example: a 1080x1500 view with 60 px padding and
        // proportion 1:1 gives width 960, height 960 and top 270.
        float height = Math.min(width * proportionHeight / proportionWidth, getHeight());
        float top = (getHeight() - height) / 2;
        return new RectF(horizontalPadding, top, horizontalPadding + width, top + height);
    }

    /** 框内的图片，按原图的分辨率；没有图片时为 null */
    public Bitmap clip() {
        if (bitmap == null) return null;
        Matrix inverse = new Matrix();
        // For CENTER_CROP the image matrix maps bitmap pixels to view coordinates; its inverse
        // maps the window back into bitmap pixels, so the crop keeps the source resolution.
        imageView.getImageMatrix().invert(inverse);
        RectF area = frame();
        inverse.mapRect(area);
        // Clamping keeps the rectangle inside the bitmap, and the int casts truncate fractional
        // edges.
        int left = Math.max(0, (int) area.left);
        int top = Math.max(0, (int) area.top);
        int right = Math.min(bitmap.getWidth(), (int) area.right);
        int bottom = Math.min(bitmap.getHeight(), (int) area.bottom);
        if (right <= left || bottom <= top) return null;
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
