package app.ads.cache;

public interface AdEntryListener {
	public void onAdLoaded(String adUnitId);
	public void onAdLoadFailed(String adUnitId);
}
