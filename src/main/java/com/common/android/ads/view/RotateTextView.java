/*
 * A TextView whose whole text is drawn rotated 45 degrees counterclockwise.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {
    private float rotation = -45;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pivot uses integer division by three, so a 100x50 view pivots at (33, 16).
        canvas.rotate(rotation, getMeasuredWidth() / 3, getMeasuredHeight() / 3);
        super.onDraw(canvas);
    }
}
