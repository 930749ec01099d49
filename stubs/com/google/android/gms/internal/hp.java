// Stand-in for the ads SDK's internal wrapper that hands g.a callbacks to a video controller: with no controller here it keeps nothing.
package com.google.android.gms.internal;

import com.google.android.gms.ads.g;

public class hp {
    public hp(g.a callbacks) {
    }
}
