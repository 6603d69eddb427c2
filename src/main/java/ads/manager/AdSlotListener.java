/*
 * Callbacks reporting an ad slot's opening, dismissal, error message and closing.
 */
package ads.manager;

interface AdSlotListener {
   void onAdOpened(AdSlot item);
   void onAdDismissed(AdSlot item);
   void onAdError(AdSlot item, String message);
   void onAdClosed(AdSlot item);
}
