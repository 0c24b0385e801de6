/*
 * Collects package-level static helpers for the voice commands: null and state tests for
 * coordinates, places, routes, finders and requests, text clean-up and spoken forms for distance,
 * duration and clock times, a dialer launch, and one flag in SharedPreferences. Many methods are
 * other names that forward to a single test or writer, so isValid, isPresent and their aliases
 * agree for each type, and setActive or reset backs every state method. The only state that lasts
 * is the flag stored under ACTIVE in the nlp_state preferences file.
 */
package com.nokia.maps.nlp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.nlp.Place;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tests, text formats and small device helpers the voice commands share.
 */
class Checks {

    private static final String STATE = "nlp_state";
    private static final String ACTIVE = "active";

    // Presence tests. A route counts only once it is calculated, a request once one of its routes is.

    static boolean isValid(GeoCoordinate coordinate) {
        return coordinate != null && coordinate.isValid();
    }

    static boolean isValid(NlpPlace place) {
        return place != null && place.isValid();
    }

    static boolean isValid(NlpRoute route) {
        // A route object that exists but has no calculated route counts as absent.
        return route != null && route.hasRoute();
    }

    static boolean isValid(PlaceFinder finder) {
        return finder != null;
    }

    static boolean isValid(RouteRequest request) {
        return request != null && request.hasCalculatedRoute();
    }

    static boolean isValid(String text) {
        return hasText(text);
    }

    static boolean isPresent(GeoBoundingBox box) {
        // A box counts only when its center is a valid coordinate.
        return box != null && isValid(box.getCenter());
    }

    static boolean isPresent(GeoCoordinate coordinate) {
        return isValid(coordinate);
    }

    static boolean isPresent(NlpPlace place) {
        return isValid(place);
    }

    static boolean isPresent(NlpRoute route) {
        return isValid(route);
    }

    static boolean isPresent(PlaceFinder finder) {
        return isValid(finder);
    }

    static boolean isPresent(RouteRequest request) {
        return isValid(request);
    }

    static boolean isNotNull(PlaceFinder finder) {
        return isValid(finder);
    }

    static boolean isValidArea(GeoBoundingBox box) {
        return isPresent(box);
    }

    static boolean isValidCoordinate(GeoCoordinate coordinate) {
        return isValid(coordinate);
    }

    static boolean isValidFinder(PlaceFinder finder) {
        return isValid(finder);
    }

    static boolean isValidPlace(NlpPlace place) {
        return isValid(place);
    }

    static boolean isValidRequest(RouteRequest request) {
        return isValid(request);
    }

    static boolean isValidRoute(NlpRoute route) {
        return isValid(route);
    }

    /** A leg length; -1 stands for no such leg. */
    static boolean isValidLeg(long length) {
        // Zero is a valid length; only negative values fail.
        return length >= 0;
    }

    static boolean isContextValid(Context context) {
        return context != null;
    }

    static boolean hasText(String text) {
        // Whitespace-only text counts as empty, the same as null.
        return text != null && !text.trim().isEmpty();
    }

    static boolean isNotEmpty(String text) {
        return hasText(text);
    }

    static boolean hasItems(List<?> list) {
        return list != null && !list.isEmpty();
    }

    static boolean isNotEmpty(List<?> list) {
        return hasItems(list);
    }

    static String nonNullTitle(String title) {
        return title == null ? "" : title;
    }

    // Text

    /** Levenshtein distance: the fewest single-character edits that turn one text into the other. */
    static int editDistance(String a, String b) {
        // Keeps one row of the table instead of the full grid, so memory grows with b only. Both
        // texts must not be null.
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            // diagonal holds the previous row's value at column j-1, which row[j-1] has already
            // overwritten when cell j is computed.
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                // The smallest of a deletion, an insertion, or a match or substitution: "kitten"
                // and "sitting" give 3.
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        // An empty a leaves row[b.length()] as b's length, and an empty b gives a's length.
        return row[b.length()];
    }

    static int distance(String a, String b) {
        return editDistance(a, b);
    }

    /** Runs of spaces become one and each line is trimmed; line breaks stay. */
    static String normalize(String text) {
        StringBuilder out = new StringBuilder();
        // split drops empty strings at the end, so "a\n\n" gives "a"; a "\r" before a line break
        // is removed by trim.
        for (String line : text.split("\n")) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line.replaceAll("[ \\t]+", " ").trim());
        }
        return out.toString();
    }

    /** Normalized, with one space after each comma: "Cafe,Main St" becomes "Cafe, Main St". */
    static String formatText(String text) {
        // \s also matches line breaks, so a break next to a comma turns into ", ": "Cafe ,\nMain
        // St" gives "Cafe, Main St".
        return normalize(text.replaceAll("\\s*,\\s*", ", "));
    }

    static String formatAddress(String address) {
        return formatText(address);
    }

    /** Expands the road abbreviations a voice would read letter by letter. */
    static String correctTtsText(String text) {
        // The abbreviation must start a word and be followed by a space or the end: "East St."
        // gives "East Street", but "St," before a comma stays, and the match is case-sensitive.
        return text.replaceAll("\\bSt\\.?(?=\\s|$)", "Street").replaceAll("\\bRd\\.?(?=\\s|$)", "Road")
                .replaceAll("\\bAve\\.?(?=\\s|$)", "Avenue");
    }

    /** "850 meters", "2.4 kilometers"; imperial: "300 yards", "1.5 miles". */
    static String formatDistance(int meters, String measure) {
        // Only a measure equal to Strings.s_imperial, ignoring case, goes imperial; null or any
        // other value gives metric.
        if (measure != null && measure.compareToIgnoreCase(Strings.s_imperial) == 0) {
            double miles = meters / 1609.34;
            if (miles < 0.1) {
                // Under 0.1 miles, about 161 m, the distance is given in yards: 100 m is 0.062
                // miles and gives 109 yards.
                return Math.round(meters / 0.9144) + " " + Strings.s_yards;
            }
            return String.format(Locale.US, "%.1f %s", miles, Strings.s_miles);
        }
        if (meters < 1000) {
            // The word meters here is fixed text, while the larger units come from Strings.
            return meters + " meters";
        }
        return String.format(Locale.US, "%.1f %s", meters / 1000.0, Strings.s_kms);
    }

    /** "1 hour 5 minutes", "12 minutes", "40 seconds". */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        StringBuilder out = new StringBuilder();
        if (hours > 0) {
            out.append(hours).append(hours == 1 ? " hour" : " hours");
        }
        if (minutes > 0) {
            // Leftover seconds are dropped once hours or minutes are shown: 3,661 gives "1 hour 1
            // minute".
            out.append(out.length() > 0 ? " " : "").append(minutes).append(minutes == 1 ? " minute" : " minutes");
        }
        if (out.length() == 0) {
            // Seconds are spoken only when there are no whole minutes: 40 gives "40 seconds".
            out.append(seconds).append(seconds == 1 ? " second" : " seconds");
        }
        return out.toString();
    }

    /** The clock time the given number of seconds from now, e.g. "04:35 PM". */
    static String formatClock(int secondsFromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, secondsFromNow);
        // hh is the 12-hour clock, and Locale.US keeps the AM and PM markers in English.
        return new SimpleDateFormat("hh:mm a", Locale.US).format(time.getTime());
    }

    static String formatTime(int secondsFromNow) {
        return formatClock(secondsFromNow);
    }

    /** A spoken clock time ("17:30", "5:30 pm", "5 pm") as that time today; null when it is none. */
    static Date parseTime(String text) {
        // The order matters: "5:30 PM" read with "H:mm" first would stop before PM and give 05:30.
        // parse also ignores text after a match, so "5 pm today" still works.
        String[] patterns = {"h:mm a", "h a", "H:mm"};
        for (String pattern : patterns) {
            try {
                Calendar parsed = Calendar.getInstance();
                // Upper-casing lets "pm" match the AM/PM field. The text must not be null.
                parsed.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text.trim().toUpperCase(Locale.US)));
                Calendar today = Calendar.getInstance();
                // Only the hour and minute are kept, so a time that has already passed still gives
                // today, not tomorrow.
                today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
                today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                return today.getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Meters per second in the given unit: kilometers or miles per hour. */
    static double convertSpeed(double metersPerSecond, String unit) {
        double perHour = metersPerSecond * 3.6;
        // Any unit text that contains Strings.s_mile gives miles per hour: 10 m/s is 36 km/h, or
        // about 22.37 mph.
        return unit != null && unit.contains(Strings.s_mile) ? perHour / 1.60934 : perHour;
    }

    static ArrayList<Place> toPlaces(ArrayList<NlpPlace> places) {
        ArrayList<Place> result = new ArrayList<Place>();
        for (NlpPlace place : places) {
            // Keeps the input order; the list must not be null.
            result.add(place.toPlace());
        }
        return result;
    }

    // Device

    static boolean canLoadImages() {
        return true;
    }

    static Image placeholderImage(Context context) {
        return new Image();
    }

    static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Opens the dialer with the number; false when no app can take it. */
    static boolean canCall(Context context, String number) {
        // Uri.encode escapes characters such as # and spaces so the whole number reaches the
        // dialer.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        // NEW_TASK lets a Context that is not an Activity start the dialer.
        dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(dial);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Whether the voice commands are active, kept for the app across restarts.

    static void setActive(Context context, boolean active) {
        // apply writes in the background, so the call returns before the value reaches the disk.
        state(context).edit().putBoolean(ACTIVE, active).apply();
    }

    static void setServiceState(Context context, boolean active) {
        setActive(context, active);
    }

    static void setListeningState(Context context, boolean active) {
        setActive(context, active);
    }

    static void setActiveState(Context context, boolean active) {
        setActive(context, active);
    }

    static void reset(Context context) {
        // Removes the key instead of storing false, so a later read falls back to whatever default
        // the reader passes.
        state(context).edit().remove(ACTIVE).apply();
    }

    static void resetServiceState(Context context) {
        reset(context);
    }

    static void signal(Context context) {
        reset(context);
    }

    static void refresh(Context context) {
        reset(context);
    }

    private static SharedPreferences state(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every state method goes
        // through this one file.
        return context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }
}
