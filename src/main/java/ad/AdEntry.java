/*
 * Pairs an ad key with a listener and either a parsed AdCreative or a Google Mobile Ads
 * NativeCustomFormatAd. The native constructor copies the key into adId, while the creative
 * constructor leaves adId null until setAdId is called.
 */
package ad;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class AdEntry {

    //唯一标识
    private String key;

    //描述信息
    private String description = null;

    //广告id
    private String adId = null;

    //广告的监听器
    private AdShowListener listener;

    //推广素材
    private AdCreative creative;

    //原生自定义格式广告
    private NativeCustomFormatAd nativeAd;



    /**
     * Leaves every field null, including the listener, creative and native ad.
     */
    public AdEntry(){
        this.key = null;
        this.description = null;
        this.adId = null;
    }

    public String getAdId() {
        return adId;
    }

    public AdCreative getCreative() {
        return creative;
    }

    public AdShowListener getListener() {
        return listener;
    }

    public NativeCustomFormatAd getNativeAd() {
        return nativeAd;
    }

    public String getKey() {
        return key;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public AdEntry(String key, AdShowListener listener, NativeCustomFormatAd nativeAd) {
        this.key = key;
        this.adId = key;
        this.listener = listener;
        this.nativeAd = nativeAd;
    }

    public AdEntry(String key, AdShowListener listener, AdCreative creative) {
        this.key = key;
        this.listener = listener;
        this.creative = creative;
    }
}
