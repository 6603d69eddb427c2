/*
 * A process-wide singleton that holds the application context and the store code fixed by its
 * first getInstance call. initNativeEnv registers it with the native library, and a missing
 * library is silently ignored.
 */
package com.common.android.system;

import android.content.Context;

/** System functions (store, device) for the game engine; initNativeEnv binds them to a cocos2d-x native side. */
public class SystemFunction {
    private static SystemFunction instance;

    private final Context context;
    private final int storeCode;

    public native void nativeInit();

    private SystemFunction(Context context, int storeCode) {
        this.context = context.getApplicationContext();
        this.storeCode = storeCode;
    }

    public static synchronized SystemFunction getInstance(Context context, int storeCode) {
        if (null == instance) {
            instance = new SystemFunction(context, storeCode);
        }
        return instance;
    }

    public void initNativeEnv() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError error) {

        }
    }
}
