/*
 * Wraps an hj built from the Context and forwards each call to it, turning a c into its hh through
 * c.a().
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.b.b;
import com.google.android.gms.internal.gc;
import com.google.android.gms.internal.hj;

public final class f {
    private final hj a;

    public f(Context context) {
        this.a = new hj(context);
    }

    public void a(AdListener listener) {
        this.a.a(listener);
        // A listener that is also a gc is passed a second time as gc; null clears that slot, while
        // any other listener leaves it as it was.
        if (listener != null && (listener instanceof gc)) {
            this.a.a((gc) listener);
        } else if (listener == null) {
            this.a.a((gc) null);
        }
    }

    public void a(b callback) {
        this.a.a(callback);
    }

    public void a(c request) {
        this.a.a(request.a());
    }

    public void a(String str) {
        this.a.a(str);
    }

    public void a(boolean z) {
        this.a.a(z);
    }

    public boolean a() {
        return this.a.a();
    }

    public void b() {
        this.a.b();
    }
}
