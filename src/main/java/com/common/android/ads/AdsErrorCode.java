package com.common.android.ads;

/**
 * Why an ad failed to load; the name is the code handed to the game engine.
 */
public enum AdsErrorCode {
    NETWORK_NO_FILL
}
