// Stand-in for the Google Mobile Ads SDK interstitial: there is no ad server here, nothing loads and nothing shows.
package com.google.android.gms.ads;

import android.content.Context;

/** Keeps what it is given; isLoaded() is always false and show() does nothing. */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
