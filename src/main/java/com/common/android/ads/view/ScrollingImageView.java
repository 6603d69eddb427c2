package com.common.android.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingImageView extends View {

    public final float unitSpeed = 1.0f;
    public final float fastSpeed = 2.0f;
    public final float maxSpeed = 10.0f;
    public final int ORIENTATION_VERTICAL   = 1;
    public final int ORIENTATION_HORIZONTAL = 2;

    // Resource id of the image decoded when no bitmap has been set
    private int resourceId = 0;

    private Bitmap bitmap;
    private boolean scrolling;
    private float speed = 2.0f;

    // To be used in a tight loop to prevent needless object creation
    private Rect clipRect = new Rect();
    private float offset = 0f;
    private int orientation = ORIENTATION_VERTICAL;
    private Paint paint = null;

    public ScrollingImageView(Context context) {
        this(context, null, 0);
    }

    public ScrollingImageView(Context context, AttributeSet atts) {
        this(context, atts, 0);
    }

    public ScrollingImageView(Context context, AttributeSet atts, int defaultStyle) {
        super(context, atts, defaultStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * Scales the bitmap to the measured width of the view and starts scrolling it
     * @param bitmap The source bitmap
     */
    public void setSourceBitmap(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled() && getMeasuredWidth() > 0) {
            try {
                float ratio = (bitmap.getWidth() * 1.0f) / (getMeasuredWidth() * 1.0f);
                int destHeight = (int)(bitmap.getHeight() / ratio);
                this.bitmap = Bitmap.createScaledBitmap(bitmap, getMeasuredWidth(), destHeight, true);
                startScrolling();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the bitmap previously set, or decodes it from the resource id if not present
     * @return The bitmap to draw
     */
    private Bitmap getBitmap() {
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        return bitmap;
    }

    /**
     * By modifying the speed by a negative value, we can 'rewind' the scrollable content.
     * @param speed The scrolling speed; any value less than 0f will rewind the photo
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if(scrolling) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * @return Value set with 'setSpeed' or the default value initialized in the class
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Stop scrolling the image
     */
    public void stopScrolling() {
        if(scrolling) {
            scrolling = false;
            invalidate();
        }
    }

    /**
     * @return flag whether the image is actively scrolling or not
     */
    public boolean getIsScrolling() {
        return scrolling;
    }

    /**
     * Start scrolling
     */
    private void startScrolling() {
        if(!scrolling) {
            scrolling = true;
            postInvalidateOnAnimation();
        }
    }

    // Mirrors the x position when the speed is negative
    private float adjustX(float width, float x) {
        return speed < 0f ? (clipRect.width() - width) - x : x;
    }

    // Mirrors the y position when the speed is negative
    private float adjustY(float height, float y) {
        return speed < 0f ? (clipRect.height() - height) - y : y;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
    }

    /**
     * Scrolls the image content
     * @param canvas The android-supplied drawing canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(canvas != null) {
            Bitmap bitmap = getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                canvas.getClipBounds(clipRect);
                if (orientation == ORIENTATION_HORIZONTAL) {
                    int w = bitmap.getWidth();
                    while (offset <= -w) {
                        offset += w;
                    }
                    for (float i = offset; i < clipRect.width(); i += w) {
                        canvas.drawBitmap(bitmap, adjustX(w, i), 0, paint);
                    }
                } else {
                    int h = bitmap.getHeight();
                    while (offset <= -h) {
                        offset += h;
                    }
                    for (float i = offset; i < clipRect.height(); i += h) {
                        canvas.drawBitmap(bitmap, 0, adjustY(h, i), paint);
                    }
                }
                if (scrolling && speed != 0f) {
                    this.offset -= Math.abs(speed);
                    postInvalidateOnAnimation();
                }
            }
        }
    }
}
