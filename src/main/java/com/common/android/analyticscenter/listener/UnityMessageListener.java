package com.common.android.analyticscenter.listener;

/**
 * Sends a message to a Unity game object (UnityPlayer.UnitySendMessage on the Unity side).
 */
public interface UnityMessageListener {
    void sendMessage(String gameObjectName, String methodName, String jsonMsg);
}
