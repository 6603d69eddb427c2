/*
 * Keeps in one static field the code the host set, and each is* check compares it with one
 * constant, so any other code makes all three checks false.
 */
package com.common.android.analyticscenter.utils;

/**
 * The platform the host app runs the SDK on: 1 Android, 2 cocos2d-x, 4 Unity.
 */
public class AppPlateform {
    private static final int ANDROID = 1;
    private static final int COCOS2DX = 2;
    private static final int UNITY3D = 4;

    /**
     * Starts as ANDROID, so a host that never calls setPlateform counts as a native Android app.
     */
    private static int plateform = ANDROID;

    public static void setPlateform(int plateform) {
        AppPlateform.plateform = plateform;
    }

    public static int getPlateform() {
        return plateform;
    }

    public static boolean isAndroid() {
        return plateform == ANDROID;
    }

    public static boolean isCocos2dx() {
        return plateform == COCOS2DX;
    }

    public static boolean isUnity3D() {
        return plateform == UNITY3D;
    }
}
