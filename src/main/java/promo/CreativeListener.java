/*
 * Callback contract that delivers an updated AdCreative along with its key.
 */
package promo;

import ad.AdCreative;

public interface CreativeListener {
	/**
	 * 配置更新时的回调
	 */
	void onCreativeUpdated(AdCreative config, String key, boolean cached);

	/**
	 * 获取该creative联系接口的key
	 */
	String getKey();
}
