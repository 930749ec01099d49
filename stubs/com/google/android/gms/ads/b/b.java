// Stand-in for the ads SDK's callback type that f.a(b) passes on: an empty marker interface.
package com.google.android.gms.ads.b;

public interface b {
}
