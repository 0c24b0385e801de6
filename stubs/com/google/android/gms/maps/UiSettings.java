/*
 * Stand-in for Google Play services maps' UiSettings (a map renderer that is not served for the support library;
 * see README "Stand-ins"). The gestures and buttons switched on or off, under the obfuscated setter names the code calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    /** Each a(…)…h(…) setter's value, by its letter. */
    private final boolean[] enabled = {true, true, true, true, true, true, true, true};

    public void a(boolean on) { enabled[0] = on; }

    public void b(boolean on) { enabled[1] = on; }

    public void c(boolean on) { enabled[2] = on; }

    public void d(boolean on) { enabled[3] = on; }

    public void e(boolean on) { enabled[4] = on; }

    public void f(boolean on) { enabled[5] = on; }

    public void g(boolean on) { enabled[6] = on; }

    public void h(boolean on) { enabled[7] = on; }
}
