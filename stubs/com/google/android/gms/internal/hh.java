// Stand-in for the ads SDK's internal request data built by c.a: there is no ad server here, nothing is kept or sent.
package com.google.android.gms.internal;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;

public final class hh {

    public hh(a builder) {
    }

    /** The builder c.a fills; with no ad server its values go nowhere. */
    public static final class a {
        public void a(int value) {
        }

        public void a(Location value) {
        }

        public void a(Class<? extends com.google.android.gms.ads.mediation.b> adapterClass, Bundle bundle) {
        }

        public void a(String value) {
        }

        public void a(Date value) {
        }

        public void a(boolean value) {
        }

        public void b(String value) {
        }

        public void b(boolean value) {
        }

        public void c(String value) {
        }
    }
}
