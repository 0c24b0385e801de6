/*
 * Stand-in for Google Play services Places' AutocompletePrediction (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places, under the obfuscated name the code calls.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class a_2 {

    private final String placeId;
    private final backend.Places.Place place;

    a_2(String placeId, backend.Places.Place place) {
        this.placeId = placeId;
        this.place = place;
    }

    /** getPlaceId */
    public String a() {
        return placeId;
    }

    /** getPrimaryText */
    public CharSequence a(CharacterStyle style) {
        return styled(place.name, style);
    }

    /** getSecondaryText */
    public CharSequence b(CharacterStyle style) {
        return styled(place.formattedAddress(), style);
    }

    private static CharSequence styled(String text, CharacterStyle style) {
        SpannableString span = new SpannableString(text);
        if (style != null) span.setSpan(style, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
