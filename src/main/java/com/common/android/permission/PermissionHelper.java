package com.common.android.permission;

import android.content.Context;

import com.common.android.analyticscenter.listener.UnityMessageListener;

/** Runtime permissions for the host: holds the context to ask from and the Unity bridge the answers go to. */
public class PermissionHelper {
    private static PermissionHelper instance;

    private Context context;
    private UnityMessageListener unityMessageListener;

    public static synchronized PermissionHelper getInstance() {
        if (null == instance) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }
}
