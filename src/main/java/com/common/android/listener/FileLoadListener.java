/*
 * Callback for a file load: the loaded file's path, or the exception.
 */
package com.common.android.listener;

public interface FileLoadListener {
    void onFileLoadedSuccess(String path);

    void onFileLoadFailed(Exception e);
}
