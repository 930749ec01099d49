// Stand-in for the ads SDK's internal interstitial manager behind f: there is no ad server here, nothing loads or shows.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/** a() (loaded) is always false and b() (show) does nothing. */
public final class hj {

    public hj(Context context) {
    }

    public void a(AdListener listener) {
    }

    public void a(gc listener) {
    }

    public void a(com.google.android.gms.ads.b.b callback) {
    }

    public void a(hh request) {
    }

    public void a(String adUnitId) {
    }

    public void a(boolean flag) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
