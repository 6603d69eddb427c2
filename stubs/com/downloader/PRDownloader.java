/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): downloads a URL over HTTP to a named
 * file on a background thread and calls back on the main thread.
 */
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    /** Nothing to set up here: no resume database, the default timeouts. */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
