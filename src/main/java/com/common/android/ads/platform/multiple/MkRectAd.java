/*
 * An empty RelativeLayout whose protected constructor limits creation to subclasses and this
 * package.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.widget.RelativeLayout;

public class MkRectAd extends RelativeLayout {

    protected MkRectAd(Context context) {
        super(context);
    }
}
