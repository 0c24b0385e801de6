/*
 * Stand-in for Google Play services Places' AutocompleteFilter (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
