/*
 * Makes a list that never scrolls by drag: move events are consumed before reaching ListView, and
 * a release counts as a tap only over the item where the touch began.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class NativeListView  extends ListView{

    public NativeListView(Context context) {
        super(context);
    }

    public NativeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float downPosition;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            downPosition = this.pointToPosition((int) ev.getX(), (int) ev.getY());
            return super.dispatchTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Not passing the move to super keeps the list from scrolling.
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int position = this.pointToPosition((int) ev.getX(), (int) ev.getY());
            // Sliding to another item, or off all items where pointToPosition gives -1, clears the
            // press highlight and eats the release so no click fires.
            if (position != downPosition) {
                setPressed(false);
                invalidate();
                return true;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
