package ads.manager;

/**
 * A full-screen ad manager: its slots' callbacks, whether one of them is ready, and its showing state.
 */
interface InterstitialController extends AdSlotListener {
    boolean isAdReady();

    boolean isAdShowing();

    void setAdShowing(boolean showing);
}
