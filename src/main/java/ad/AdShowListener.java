/*
 * Callbacks told, by ad id, that an ad was shown, clicked or closed.
 */
package ad;

public interface AdShowListener {
    /**
     * 广告已展示
     */
    void onAdShown(String adId);

    /**
     * 广告被点击
     */
    void onAdClicked(String adId);

    /**
     * 广告已关闭
     */
    void onAdClosed(String adId);
}
