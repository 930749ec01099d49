// Stand-in for the ads SDK's internal logger: writes to android.util.Log.
package com.google.android.gms.internal;

import android.util.Log;

public final class rx {
    private static final String TAG = "Ads";

    private rx() {
    }

    public static void b(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
