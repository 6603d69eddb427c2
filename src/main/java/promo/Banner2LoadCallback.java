package promo;

class Banner2LoadCallback implements PromoAdCacheManager.DownloadCallback{
    private final Banner2Loader loader;
    Banner2LoadCallback(Banner2Loader loader) {
        this.loader = loader;
    }

    @Override
    public void onDownloadResult(boolean success , boolean exit) {
        PromoAdCacheManager.onBatchItemDone(loader.manager, loader.ids, loader.index, success);
    }
}
