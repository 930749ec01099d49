// Stand-in for the ads SDK's internal class marker annotation: carries no behaviour.
package com.google.android.gms.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface oc {
}
