/*
 * Callbacks reporting a banner's load, expiry, dismissal, failure message and clicks.
 */
package ads.manager;

interface BannerItemListener {
   void onAdLoaded(BannerAd item);
   void onAdExpired(BannerAd item);
   void onAdDismissed(BannerAd item);
   void onAdFailed(BannerAd item, String message);
   void onAdClicked(BannerAd item);
}
