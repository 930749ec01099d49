/*
 * Wraps a single gp value and hands it out through a().
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.gp;
import com.google.android.gms.internal.oc;

@oc
public final class e {
    private gp a;

    public gp a() {
        return this.a;
    }
}
