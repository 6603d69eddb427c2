/*
 * A separate singleton subclass. Its constructor registers with the native library, and its
 * onMoreGamesLoaded calls into native code instead of Unity. setup must run before getInstance
 * returns non-null.
 */
package com.common.android.moregame;

import android.content.Context;

/** The more-games list for a cocos2d-x game: the loaded config goes to the engine's native side. */
public class MoreGamesJni extends MoreGames {
    private static MoreGamesJni instance;

    public native void nativeInit();

    public native void nativeOnMoreGamesLoaded(String json);

    protected MoreGamesJni(Context context, int storeCode) {
        super(context, storeCode);
        // A missing native library is swallowed, so the object is still created, just without a
        // native binding.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError error) {

        }
    }

    public static synchronized void setup(Context context, int storeCode) {
        if (null == instance) {
            instance = new MoreGamesJni(context, storeCode);
        }
    }

    public static MoreGamesJni getInstance() {
        return instance;
    }

    @Override
    protected void onMoreGamesLoaded(String json) {
        nativeOnMoreGamesLoaded(json);
    }
}
