/*
 * Ends the batch banner2 chain by reporting only the gif download's success, with the loader's
 * list and index, to onBatchItemDone.
 */
package promo;

class Banner2LoadCallback implements PromoAdCacheManager.DownloadCallback{
    private final Banner2Loader loader;
    Banner2LoadCallback(Banner2Loader loader) {
        this.loader = loader;
    }

    @Override
    public void onDownloadResult(boolean success , boolean isFromCache) {
        PromoAdCacheManager.onBatchItemDone(loader.manager, loader.list, loader.index, success);
    }
}
