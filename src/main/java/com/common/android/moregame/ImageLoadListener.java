package com.common.android.moregame;

import java.io.File;

/** Told when an image named by cacheKey (and its index in a list, -1 for none) is on disk, or could not be loaded. */
public interface ImageLoadListener {
    void onSuccess(String cacheKey, int index, File file);

    void onFail(Exception e);
}
