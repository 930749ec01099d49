// Stand-in for the ads SDK's internal listener type that f checks with instanceof: an empty interface.
package com.google.android.gms.internal;

public interface gc {
}
