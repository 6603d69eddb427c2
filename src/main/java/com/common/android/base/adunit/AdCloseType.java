package com.common.android.base.adunit;

/**
 * How a full-screen ad closed: watched to the end, skipped, or failed to show.
 */
public enum AdCloseType {
    COMPLETED,
    SKIPPED,
    ERROR
}
