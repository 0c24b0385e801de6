/*
 * The support library's ContextCompat under the obfuscated name the code calls (see README "Stand-ins"):
 * hands on to the real android.support.v4.content.ContextCompat.
 */
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 {

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** getColor */
    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
