package ads.manager;

interface AdSlotListener {
   void onItemLoaded(AdSlot item);
   void onItemFailed(AdSlot item, String message);
   void onItemClosed(AdSlot item);
   void onItemShown(AdSlot item);
}
