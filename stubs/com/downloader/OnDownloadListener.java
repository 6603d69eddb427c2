package com.downloader;

/** Stand-in for PRDownloader's download callback (called on the main thread). */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
