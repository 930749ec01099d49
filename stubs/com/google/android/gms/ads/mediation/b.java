// Stand-in for the ads SDK's mediation adapter type: an empty marker interface.
package com.google.android.gms.ads.mediation;

public interface b {
}
