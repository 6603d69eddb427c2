package com.common.android.analyticscenter.listener;

/** The Unity host's side of the bridge: sends a message to a game object (UnitySendMessage). */
public interface UnityMessageListener {
    void sendMessage(String gameObjectName, String methodName, String jsonMsg);
}
