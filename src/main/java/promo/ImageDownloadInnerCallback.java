package promo;

class ImageDownloadInnerCallback implements PromoAdCacheManager.DownloadCallback{


    private final ImageDownloadCallback callback;

    ImageDownloadInnerCallback(ImageDownloadCallback callback) {
        this.callback = callback;
    }



    @Override
    public void onDownloadResult(boolean success , boolean exit) {
        PromoAdCacheManager.onBatchItemDone(callback.task.manager, callback.task.ids, callback.task.index, success);
    }

}
