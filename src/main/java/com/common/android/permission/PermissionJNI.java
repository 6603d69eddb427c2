package com.common.android.permission;

/** The permission bridge for a cocos2d-x game's native side. */
public class PermissionJNI {
    public static native void nativeInit();

    public static void setup() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError error) {

        }
    }
}
