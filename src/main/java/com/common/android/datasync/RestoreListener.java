package com.common.android.datasync;

/** The result of a manual restore: onRestoreFailed carries {"errorCode":"..."} or a plain message. */
public interface RestoreListener {
    void onRestoreSuccess();

    void onRestoreFailed(String message);
}
