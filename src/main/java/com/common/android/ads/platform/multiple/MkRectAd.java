package com.common.android.ads.platform.multiple;

import android.widget.RelativeLayout;

public class MkRectAd extends RelativeLayout {

    protected MkRectAd() {
        super(null);
    }
}
