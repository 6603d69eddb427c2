// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads, not served): the
// project reads none of its members.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
