// Stand-in for the hidden platform ITelephony interface, which android-all 15 no longer gives endCall.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
