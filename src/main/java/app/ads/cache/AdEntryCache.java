/*
 * Holds a process-wide list of ad entries, keeping one entry per non-empty ad unit id as long as
 * entries are added through put(). reset() clears the list and drops the singleton, so the next
 * getInstance() starts empty.
 */
package app.ads.cache;

import android.text.TextUtils;

import java.util.ArrayList;

public class AdEntryCache {

	private static AdEntryCache instance = null;
	private ArrayList<AdEntry> entries = new ArrayList<AdEntry>();

	public static AdEntryCache getInstance() {
		if (instance == null) {
			synchronized (AdEntryCache.class){
				if (instance == null) {
					instance = new AdEntryCache();
				}
			}
		}
		return instance;
	}

	public void put(AdEntry entry) {
		if (entry == null) {
			return;
		}
		// Replaces any entry with the same id, so the new entry moves to the end of the list.
		if (contains(entry.getAdUnitId())) {
			AdEntry existing = find(entry.getAdUnitId());
			entries.remove(existing);
		}
		entries.add(entry);
	}

	public void remove(String adUnitId) {
		AdEntry entry = find(adUnitId);
		if (entry != null) {
			entries.remove(entry);
		}
	}

	/**
	 * The id must not be null, since equals is called on it; returns null when no entry matches.
	 */
	public AdEntry find(String adUnitId) {
		for (AdEntry entry : entries) {
			if (adUnitId.equals(entry.getAdUnitId())) {
				return entry;
			}
		}
		return null;
	}

	public static void reset() {
		if (instance != null) {
			instance.entries.clear();
			instance = null;
		}
	}

	public boolean contains(String adUnitId) {
		if (TextUtils.isEmpty(adUnitId)) {
			return false;
		}
		for (AdEntry entry : entries) {
			if (adUnitId.equals(entry.getAdUnitId())) {
				return true;
			}
		}
		return false;
	}
}
