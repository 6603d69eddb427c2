/*
 * A FrameLayout that adds only a removed flag set through setRemoved; every constructor forwards
 * unchanged to FrameLayout, so layout and drawing stay the framework's.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MkAdContainer extends FrameLayout {
    /**
     * Starts false; only setRemoved changes it.
     */
    private boolean removed = false;

    public MkAdContainer(Context context) {
        super(context);
    }

    public MkAdContainer(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public MkAdContainer(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
    }

    public void setRemoved(boolean isRemoved) {
        removed = isRemoved;
    }
}
