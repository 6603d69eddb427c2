/*
 * The entry found in onCreate is the only state shared with onDestroy. It stays null when nothing
 * usable is cached, so no closed report follows a show that never happened. Only the headline
 * asset is bound before the ad is attached to the NativeAdView.
 */
package com.common.android.ads.platform.multiple.admobnative;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.R;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.cache.AdEntry;
import app.ads.cache.AdEntryCache;

/**
 * Shows the AdMob native ad that AdSlot put in AdEntryCache under the unit id "UNIT_ID", full screen, and reports it
 * shown (onNativeAdShown) and closed (onNativeAdClosed) to the entry's listener.
 */
public class AdmobNativeInterstitialActivity extends AppCompatActivity {
    private static final String TAG = "AdmobNativeInterstitial";

    private String unitId;
    private AdEntry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitId = getIntent().getStringExtra("UNIT_ID");
        entry = AdEntryCache.getInstance().find(unitId);
        if (entry == null || entry.getNativeAd() == null) {
            TLog.w(TAG, "No native ad cached for " + unitId);
            // Nulling the entry makes onDestroy skip onNativeAdClosed, because finish() still
            // leads to onDestroy for this activity and no shown report was sent.
            entry = null;
            finish();
            return;
        }

        setContentView(R.layout.layout_admob_native_interstitial);
        NativeAdView adView = findViewById(R.id.native_ad_view);
        TextView headlineView = findViewById(R.id.native_ad_headline);
        headlineView.setText(entry.getNativeAd().getHeadline());
        // The headline view is registered with the NativeAdView before setNativeAd, so the view is
        // already in place when the ad is attached.
        adView.setHeadlineView(headlineView);
        adView.setNativeAd(entry.getNativeAd());
        findViewById(R.id.native_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which sends the close report.
                finish();
            }
        });

        if (entry.getListener() != null) {
            entry.getListener().onNativeAdShown(unitId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on any destroy, not only the close button, so the system ending the activity
        // also counts as a close.
        if (entry != null && entry.getListener() != null) {
            entry.getListener().onNativeAdClosed(unitId);
        }
    }
}
