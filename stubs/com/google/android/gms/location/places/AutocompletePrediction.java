/*
 * Stand-in for Google Play services Places' AutocompletePrediction (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String placeId;
    private final backend.Places.Place place;

    AutocompletePrediction(String placeId, backend.Places.Place place) {
        this.placeId = placeId;
        this.place = place;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return styled(place.name, style);
    }

    public CharSequence getSecondaryText(CharacterStyle style) {
        return styled(place.formattedAddress(), style);
    }

    private static CharSequence styled(String text, CharacterStyle style) {
        SpannableString span = new SpannableString(text);
        if (style != null) span.setSpan(style, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
