/*
 * Bundles a NativeAd with its ad unit id and listener; the values are set at construction and only
 * read afterwards.
 */
package app.ads.cache;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdEntry {

	private String adUnitId = null;
	private AdEntryListener listener;
	private NativeAd nativeAd;

	/**
	 * The no-argument form leaves all three fields null, so every getter returns null.
	 */
	public AdEntry() {
	}

	public AdEntry(String adUnitId, AdEntryListener listener, NativeAd nativeAd) {
		this.adUnitId = adUnitId;
		this.listener = listener;
		this.nativeAd = nativeAd;
	}

	public AdEntryListener getListener() {
		return listener;
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
