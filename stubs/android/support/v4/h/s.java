/*
 * The support library's ViewCompat under the obfuscated name the code calls (see README "Stand-ins"):
 * hands on to the real android.support.v4.view.ViewCompat.
 */
package android.support.v4.h;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class s {

    /** stopNestedScroll */
    public static void k(View view) {
        ViewCompat.stopNestedScroll(view);
    }
}
