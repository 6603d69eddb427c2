/*
 * A process-wide singleton reads the cached "more_games" value through BaseInternalManager. When
 * that value is non-empty, it passes the raw JSON string to onMoreGamesLoaded. By default this
 * sends it to the Unity object "MoreGames", method "OnMoreGamesLoaded", and subclasses override it
 * to send it elsewhere. The Unity listener must be set before download, or the loaded list is
 * dropped.
 */
package com.common.android.moregame;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

/**
 * The more-games list: download(loadType) loads the "more_games" config MkSDK cached (loadType 1 = the local copy,
 * 2 = the one fetched from remote config) and hands it to the game engine.
 */
public class MoreGames {
    private static final String TAG = "MoreGames";
    private static final String UNITY_GAME_OBJECT = "MoreGames";
    private static final String UNITY_METHOD_LOADED = "OnMoreGamesLoaded";
    private static MoreGames instance;

    protected final Context context;
    protected final int storeCode;
    private UnityMessageListener unityMessageListener;

    protected MoreGames(Context context, int storeCode) {
        this.context = context.getApplicationContext();
        this.storeCode = storeCode;
    }

    /**
     * The first call fixes context and storeCode; later calls with other arguments get the same
     * instance.
     */
    public static synchronized MoreGames getInstance(Context context, int storeCode) {
        if (null == instance) {
            instance = new MoreGames(context, storeCode);
        }
        return instance;
    }

    public static MoreGames getInstance(Context context) {
        return getInstance(context, PlatformCode.GOOGLE_PLAY);
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public void download(int loadType) {
        // loadType only appears in the log; both values read the same cached key.
        String json = BaseInternalManager.getLocalValueFromFile(context, "more_games");
        TLog.d(TAG, "download(" + loadType + "), store " + storeCode + ": " + json);
        if (!TextUtils.isEmpty(json)) {
            onMoreGamesLoaded(json);
        }
    }

    protected void onMoreGamesLoaded(String json) {
        if (null != unityMessageListener) {
            unityMessageListener.sendMessage(UNITY_GAME_OBJECT, UNITY_METHOD_LOADED, json);
        }
    }
}
