package com.common.android.datasync;

/** Told when dataSync() has finished comparing the local save with the server copy. */
public interface DataBackupSyncListener {
    void onSyncFinished();
}
