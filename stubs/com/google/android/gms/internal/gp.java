// Stand-in for the ads SDK's internal type that e holds: an empty class.
package com.google.android.gms.internal;

public class gp {
}
