// Stand-in for the ads SDK's internal video controller that g talks to: only the call g makes.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface he {
    void a(hp callbacks) throws RemoteException;
}
