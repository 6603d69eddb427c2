package com.common.android.datasync;

/** Told when a restored user's save has been copied into the local prefs. */
public interface ManualRestoreListener {
    void onManualRestoreCompleted(String userID);
}
