package com.common.android.analyticscenter.listener;

public interface UnityMessageListener {
    void sendMessage(String gameObjectName, String methodName, String jsonMsg);
}
