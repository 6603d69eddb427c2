package ad;

public interface AdListener2 {
    /**
     * 广告加载成功
     */
    void onLoadSuccess(String adId);

    /**
     * 广告加载失败
     */
    void onLoadFailed(String adId);

    /**
     * 广告被点击
     */
    void onClick(String adId);
}
