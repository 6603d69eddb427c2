// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads, not served): the reward a user
// earned; the project reads none of its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
