/*
 * Serializable bean pairing an account name, a user ID and an app package name. It is filled
 * either by the three-argument constructor or by the no-argument constructor followed by setters.
 */
package com.common.android.datasync;

import java.io.Serializable;

public class GPAccount implements Serializable {

    /**
     * All three fields stay null until they are set.
     */
    private String account;
    private String userID;
    private String appPkgName;

    public GPAccount() {
    }

    public GPAccount(String account, String userID, String appPkgName) {
        this.account = account;
        this.userID = userID;
        this.appPkgName = appPkgName;
    }

    public String getAccount() {
        return account;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public String getUserID() {
        return userID;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

}
