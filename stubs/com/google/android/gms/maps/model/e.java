/*
 * Stand-in for Google Play services maps' Marker, under the obfuscated name the code calls (see README "Stand-ins").
 */
package com.google.android.gms.maps.model;

public final class e {
}
