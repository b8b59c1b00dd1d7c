/*
 * Stand-in for FreeReflection's Reflection (me.weishu.reflection, not served on Maven Central),
 * which lifts the platform's limit on hidden APIs. The app calls no hidden API through it, so the
 * stand-in reports success without changing anything.
 */
package me.weishu.reflection;

import android.content.Context;

public final class Reflection {
    private Reflection() {
    }

    /** Returns 0 on success, as the library does. */
    public static int unseal(Context context) {
        return 0;
    }
}
