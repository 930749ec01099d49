// Stand-in for the Google Mobile Ads SDK ad listener: there is no ad server here, so nothing ever calls these.
package com.google.android.gms.ads;

/** Callbacks an app overrides; every body is empty. */
public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
