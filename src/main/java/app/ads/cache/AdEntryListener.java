/*
 * Callbacks reporting that a native ad for an ad unit id was shown or closed.
 */
package app.ads.cache;

public interface AdEntryListener {
	public void onNativeAdShown(String adUnitId);
	public void onNativeAdClosed(String adUnitId);
}
