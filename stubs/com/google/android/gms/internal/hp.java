// Stand-in for the ads SDK's internal wrapper that hands g.a callbacks to a video controller: it only holds them.
package com.google.android.gms.internal;

import com.google.android.gms.ads.g;

public class hp {
    private final g.a callbacks;

    public hp(g.a callbacks) {
        this.callbacks = callbacks;
    }
}
