// Stand-in for the ads SDK's internal request data built by c.a: it keeps the builder's values, nothing is sent.
package com.google.android.gms.internal;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class hh {
    private final a builder;

    public hh(a builder) {
        this.builder = builder;
    }

    /** A plain builder that keeps every value it is given. */
    public static final class a {
        private final List<String> bValues = new ArrayList<String>();
        private final List<String> cValues = new ArrayList<String>();
        private final List<String> strings = new ArrayList<String>();
        private final Map<Class<? extends com.google.android.gms.ads.mediation.b>, Bundle> bundles =
                new LinkedHashMap<Class<? extends com.google.android.gms.ads.mediation.b>, Bundle>();
        private int intValue = -1;
        private Location location;
        private Date date;
        private boolean flagA;
        private boolean flagB;

        public void a(int value) {
            intValue = value;
        }

        public void a(Location value) {
            location = value;
        }

        public void a(Class<? extends com.google.android.gms.ads.mediation.b> adapterClass, Bundle bundle) {
            bundles.put(adapterClass, bundle);
        }

        public void a(String value) {
            strings.add(value);
        }

        public void a(Date value) {
            date = value;
        }

        public void a(boolean value) {
            flagA = value;
        }

        public void b(String value) {
            bValues.add(value);
        }

        public void b(boolean value) {
            flagB = value;
        }

        public void c(String value) {
            cValues.add(value);
        }
    }
}
