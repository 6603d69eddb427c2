/* Stand-in for PRDownloader's download callback (called on the main thread). */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
