// Stand-in for the ads SDK's AdMob mediation adapter: only its class identity is used.
package com.google.ads.mediation.admob;

public final class AdMobAdapter implements com.google.android.gms.ads.mediation.b {
}
