package com.common.android.auth;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

import java.util.UUID;

/**
 * Stand-in for the sign-in service (an anonymous account on the cloud-save back end, not rebuilt here): the anonymous
 * sign-in makes a local id once, keeps it in prefs "Local" and reports success.
 */
public class AuthHelper {
    private static final String TAG = "AuthHelper";
    private static final String KEY_ANONYMOUS_ID = "AnonymousUserId";
    private static AuthHelper instance;

    public static synchronized AuthHelper getInstance() {
        if (null == instance) {
            instance = new AuthHelper();
        }
        return instance;
    }

    public void signInAnonymously(AuthListener listener) {
        String uid = BaseInternalManager.getLocalValueFromSP(KEY_ANONYMOUS_ID);
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            BaseInternalManager.saveLocalValueToSP(KEY_ANONYMOUS_ID, uid);
        }
        TLog.d(TAG, "signed in anonymously: " + uid);
        listener.onSignInSuccess();
    }
}
