// Stand-in for the ads SDK's internal interstitial manager behind f: there is no ad server here, nothing loads or shows.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/** Keeps what it is given; a() (loaded) is always false and b() (show) does nothing. */
public final class hj {
    private final Context context;
    private AdListener listener;
    private gc gcListener;
    private com.google.android.gms.ads.b.b callback;
    private hh request;
    private String adUnitId;
    private boolean flag;

    public hj(Context context) {
        this.context = context;
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void a(gc listener) {
        this.gcListener = listener;
    }

    public void a(com.google.android.gms.ads.b.b callback) {
        this.callback = callback;
    }

    public void a(hh request) {
        this.request = request;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(boolean flag) {
        this.flag = flag;
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
