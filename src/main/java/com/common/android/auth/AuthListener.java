/*
 * Results of the anonymous sign-in; AuthHelper's sign-in calls only onSignInSuccess.
 */
package com.common.android.auth;

public interface AuthListener {
    void onSignInSuccess();

    void onSignInFailed();
}
