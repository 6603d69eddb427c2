/*
 * Ends the batch vital chain by reporting success to onBatchItemDone when either the image or the
 * video downloaded, matching isCached's rule that either file is enough.
 */
package promo;

class ImageDownloadInnerCallback implements PromoAdCacheManager.DownloadCallback{


    private final ImageDownloadCallback callback;
    private final boolean imageSuccess;

    ImageDownloadInnerCallback(ImageDownloadCallback callback, boolean success) {
        this.callback = callback;
        this.imageSuccess = success;
    }



    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        PromoAdCacheManager.onBatchItemDone(callback.task.manager, callback.task.list, callback.task.index, imageSuccess || success);
    }

}
