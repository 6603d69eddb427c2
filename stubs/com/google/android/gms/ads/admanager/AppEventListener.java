// Stand-in for com.google.android.gms.ads.admanager.AppEventListener (Google Mobile Ads, not served): an app event
// (name, data) that an Ad Manager creative sends.
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
    void onAppEvent(String name, String data);
}
