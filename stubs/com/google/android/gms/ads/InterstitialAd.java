// Stand-in for the Google Mobile Ads SDK interstitial: there is no ad server here, nothing loads and nothing shows.
package com.google.android.gms.ads;

import android.content.Context;

/** isLoaded() is always false and show() does nothing. */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
