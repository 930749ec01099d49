/*
 * Holds an optional he and a callbacks object, both guarded by one lock object, and links them in
 * whichever order they arrive. Callbacks set first are stored, then handed over wrapped in hp once
 * a(he) supplies the he.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.internal.he;
import com.google.android.gms.internal.hp;
import com.google.android.gms.internal.oc;
import com.google.android.gms.internal.rx;

@oc
public final class g {
    private a c_3;
    private he b;
    private final Object a = new Object();

    public he a() {
        he controller;
        synchronized (this.a) {
            controller = this.b;
        }
        return controller;
    }

    public void a(a callbacks) {
        com.google.android.gms.common.internal.c.a(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c_3 = callbacks;
            if (this.b != null) {
                try {
                    // A RemoteException here is caught, so the callbacks stay stored and the call
                    // returns normally.
                    this.b.a(new hp(callbacks));
                } catch (RemoteException e) {
                    rx.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
            }
        }
    }

    public void a(he controller) {
        synchronized (this.a) {
            this.b = controller;
            // Re-apply callbacks that were registered before the controller was available
            if (this.c_3 != null) {
                // Calling back into a(callbacks) while holding the lock works because Java
                // monitors are reentrant.
                a(this.c_3);
            }
        }
    }

    public static abstract class a {
        public void a() {
        }
    }
}
