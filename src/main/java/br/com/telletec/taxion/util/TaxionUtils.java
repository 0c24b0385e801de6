/*
 * Gathers stateless static helpers used across the app: date and number conversion, masks for
 * phone, card, expiry and CPF input, text for times and distances, image conversion, keyboard and
 * screen helpers, and device queries. Methods that take no Context reach the app through
 * AppContextHolder.getContext() and, for the language, App.getSettings(), so those must be ready
 * before such a method is called. No helper keeps state between calls except the TextWatcher that
 * attachPhoneMask leaves on a field.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppContextHolder;

/**
 * Static helpers for dates, numbers, the device and images.
 */
public class TaxionUtils {

    // Datas e números

    /** Formats the date with the pattern; null gives null. */
    public static String formatDate(Date date, String pattern) {
        if (date == null) return null;
        // A new SimpleDateFormat is built on each call because one instance is not safe to share
        // between threads; Locale.US keeps digits and month names fixed whatever the device
        // language is.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Parses the text with the pattern; null or unreadable text gives null. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        try {
            // parse reads from the start and ignores extra text after a match, so "2020-01-05x"
            // with "yyyy-MM-dd" still gives a date.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The same wall-clock time, read as UTC. */
    public static Date normalizeToUtc(Date date) {
        // Adds the default zone's offset at that instant: in a zone at UTC-3 the offset is
        // -10,800,000 ms, so the result is three hours earlier. The date must not be null.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** Parses a decimal that may use a comma; unreadable text gives 0. */
    public static double parseDoubleSafe(String text) {
        try {
            // A null text throws inside the try and so also gives 0. "1,5" becomes 1.5, but
            // "1.234,56" becomes "1.234.56", which fails and gives 0.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Cuts the value to the given number of decimals, without rounding. */
    public static double truncateDecimals(double value, int decimals) {
        // BigDecimal.valueOf would throw on NaN or an infinity, so those are handed back
        // unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // valueOf goes through the shortest decimal text of the double, so 2.675 with 2 decimals
        // gives 2.67. DOWN cuts toward zero, so -1.239 gives -1.23.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.DOWN).doubleValue();
    }

    /** Four binary digits for each hexadecimal digit, e.g. "A1" gives "10100001". */
    public static String hexToBinary(String hex) {
        StringBuilder bits = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String b = Integer.toBinaryString(Integer.parseInt(String.valueOf(c), 16));
            // Pads each group to four bits: "1" gives binary "1", and "0000".substring(1) adds
            // "000" to make "0001". A character that is not a hex digit throws
            // NumberFormatException.
            bits.append("0000".substring(b.length())).append(b);
        }
        return bits.toString();
    }

    // Aparelho

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no connection, so the method gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Applies the language stored in the settings to the app's resources. */
    public static void applyAppLocale() {
        Device device = App.getSettings().getDevice();
        if (device == null || device.getLanguage() == null) return;
        // The enum constant's name is used as the language code, so those constant names must be
        // valid codes.
        Locale locale = new Locale(device.getLanguage().name());
        // Changes the JVM default too, which the formatters that use Locale.getDefault, such as
        // formatDistance, then follow.
        Locale.setDefault(locale);
        Context context = AppContextHolder.getContext();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = locale;
        // Only the app context's resources get the new locale; screens that are already shown keep
        // the text they have.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getDeviceId2(Context context) {
        // Returns the system's ANDROID_ID setting for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Imagens

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes written.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Null or empty bytes give null. */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A BitmapDrawable gives back its own bitmap instead of drawing into a new one.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1, such as a plain color; max(1, …) keeps the
        // bitmap at least 1×1 so createBitmap does not fail.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Teclado

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard for the whole window, whatever view is passed.
        if (manager != null) manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Validação e máscaras

    public static boolean isNumeric(String text) {
        // Only ASCII digits from start to end count; "" and null give false.
        return text != null && text.matches("\\d+");
    }

    /** False when the text is one character repeated, e.g. "aaaa". */
    public static boolean isNotRepeatedSequence(String text) {
        // The text must not be null. "" gives true, since the pattern needs at least one
        // character.
        return !text.matches("(.)\\1*");
    }

    public static boolean isValidEmail(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** "(11) 99999-9999" for 11 digits, "(11) 9999-9999" for 10; other lengths stay as they are. */
    public static String formatPhone(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        // "11999998888" gives "(11) 99999-8888"; a 10-digit "1133334444" gives "(11) 3333-4444".
        // Any other count returns the input as passed, not the stripped digits.
        if (digits.length() == 11) return "(" + digits.substring(0, 2) + ") " + digits.substring(2, 7) + "-" + digits.substring(7);
        if (digits.length() == 10) return "(" + digits.substring(0, 2) + ") " + digits.substring(2, 6) + "-" + digits.substring(6);
        return phone;
    }

    /** Formats the phone as it is typed. */
    public static void attachPhoneMask(final EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            // Guards the listener: s.replace below fires afterTextChanged again, and without this
            // flag each rewrite would start another one.
            private boolean formatting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                String digits = s.toString().replaceAll("\\D", "");
                // Caps at 11 digits, the longest mask; extra digits typed are dropped.
                if (digits.length() > 11) digits = digits.substring(0, 11);
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 0) out.append('(');
                    if (i == 2) out.append(") ");
                    // The dash sits after 4 local digits until the 11th digit arrives, then after
                    // 5. With "1199998" it gives "(11) 9999-8"; typing "1199998888" then "8" moves
                    // it to "(11) 99999-8888".
                    if (i == (digits.length() > 10 ? 7 : 6)) out.append('-');
                    out.append(digits.charAt(i));
                }
                s.replace(0, s.length(), out.toString());
                formatting = false;
            }
        });
    }

    /** Digits of the card number in groups of four. */
    public static String formatCardNumber(String text, int cursor) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder out = new StringBuilder();
        // Keeps at most 16 digits, with a space before each group of four after the first:
        // "4111111111111111" gives "4111 1111 1111 1111".
        for (int i = 0; i < digits.length() && i < 16; i++) {
            if (i > 0 && i % 4 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** An expiry as MM/YY. */
    public static String formatSlashed(String text, int cursor) {
        String digits = text.replaceAll("\\D", "");
        if (digits.length() > 4) digits = digits.substring(0, 4);
        // "1225" gives "12/25", "122" gives "12/2", and up to two digits come back bare.
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }

    /** A CPF as 000.000.000-00. */
    public static String formatDocument(String text, int cursor) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder out = new StringBuilder();
        // Caps at 11 digits: "12345678901" gives "123.456.789-01", and a partial "1234" gives
        // "123.4".
        for (int i = 0; i < digits.length() && i < 11; i++) {
            if (i == 3 || i == 6) out.append('.');
            if (i == 9) out.append('-');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    public static int cardFlagResource(PaymentCard.CardBrand brand) {
        // A null brand and any brand not listed below both get the same default drawable.
        if (brand == null) return R.drawable.ic_coopataxi_card;
        switch (brand) {
            case VISA:
                return R.drawable.ic_visa;
            case MASTERCARD:
                return R.drawable.ic_master;
            case AMEX:
                return R.drawable.ic_americancard;
            case ELO:
                return R.drawable.ic_elo;
            default:
                return R.drawable.ic_coopataxi_card;
        }
    }

    // Tempo e distância

    /** Minutes and seconds, e.g. 90000 ms gives "01:30". */
    public static String formatClockTime(long millis) {
        // Negative input counts as zero. Minutes are not capped at 60, so 3,600,000 ms gives
        // "60:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Meters as "850 m", or as kilometres with one decimal from 1 km on. */
    public static String formatDistance(double meters) {
        if (meters < 1000) return Math.round(meters) + " m";
        // Uses the device locale, so the decimal separator follows the language: 2,450 m gives
        // "2,5 km" under a comma locale.
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }

    /** Seconds as "1h 05min", or "5 min" under an hour. */
    public static String formatHoursMinutes(Double seconds) {
        // Unboxing makes a null Double throw. Rounds to the nearest minute: 89 s gives 1 min, and
        // 3,900 s gives 65 min, shown as "1h 05min".
        long minutes = Math.round(seconds / 60);
        if (minutes < 60) return minutes + " min";
        return String.format(Locale.US, "%dh %02dmin", minutes / 60, minutes % 60);
    }

    /**
     * A span of time in words, largest unit first, with at most the given number of units, e.g.
     * 5,400,000 ms with 1 unit gives "1 hora" and with 2 units "1 hora e 30 minutos". Short names
     * give "1h 30min".
     */
    public static String formatDuration(long millis, int units, boolean shortNames) {
        long minutes = Math.max(0, millis) / 60000;
        // Splits whole minutes into days, hours under 24 and minutes under 60; the leftover
        // seconds are dropped.
        long[] values = {minutes / 1440, minutes / 60 % 24, minutes % 60};
        String[][] names = {{"dia", "dias", "d"}, {"hora", "horas", "h"}, {"minuto", "minutos", "min"}};
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int i = 0; i < values.length && used < units; i++) {
            // Zero units are skipped, except minutes when nothing has been written yet, so 0 ms
            // gives "0 minutos". One day and five minutes with 2 units gives "1 dia e 5 minutos",
            // skipping the zero hours.
            if (values[i] == 0 && !(i == values.length - 1 && used == 0)) continue;
            if (used > 0) out.append(shortNames ? " " : " e ");
            // Picks the short name, or the singular when the value is 1, or else the plural.
            out.append(values[i]).append(shortNames ? "" : " ").append(names[i][shortNames ? 2 : values[i] == 1 ? 0 : 1]);
            used++;
        }
        return out.toString();
    }

    public static float distanceMeters(float lat1, float lng1, float lat2, float lng2) {
        float[] result = new float[1];
        // Location.distanceBetween puts the distance in meters into result[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    /** A box of about 50 km around the point, to bias the address suggestions. */
    public static LatLngBounds boundsAround(LatLng center) {
        // 0.25 degrees on each side makes a box 0.5 degrees tall, about 55 km north to south; its
        // width in km shrinks as the latitude grows.
        return new LatLngBounds(new LatLng(center.latitude - 0.25, center.longitude - 0.25),
                new LatLng(center.latitude + 0.25, center.longitude + 0.25));
    }

    public static Spanned fromHtmlCompat(String html) {
        return Html.fromHtml(html);
    }

    // Tela e aplicativo

    public static int dpToPx(float dp, Context context) {
        // Density is pixels per dp: at density 2.0, 16 dp gives 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE layouts count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setFullscreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static String getAppVersionName() {
        Context context = AppContextHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty string, not null, when the package lookup fails.
            return "";
        }
    }

    /** The device's own phone number, where the SIM gives it and the permission allows; else "". */
    @SuppressWarnings("MissingPermission")
    public static String getPhoneNumber() {
        try {
            TelephonyManager manager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String number = manager == null ? null : manager.getLine1Number();
            // No number known, a missing service and a missing permission all give "".
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** Starts the app again from its launcher screen after the delay. */
    public static void restartAppAfter(int delayMillis) {
        Context context = AppContextHolder.getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier pending launch with the same request code, so only
        // the latest delay counts.
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device. This only schedules the launch; it does not stop
        // the running app.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pending);
    }

    /** Copies the database to the external files folder, for a look at it in development. */
    public static void exportDatabase() throws java.io.IOException {
        Context context = AppContextHolder.getContext();
        java.io.File source = context.getDatabasePath(br.com.telletec.taxion.dao.DatabaseManager.databaseName);
        java.io.File target = new java.io.File(context.getExternalFilesDir(null), source.getName());
        java.io.InputStream in = new java.io.FileInputStream(source);
        java.io.OutputStream out = new java.io.FileOutputStream(target);
        byte[] buffer = new byte[8192];
        // Copies in 8 KB blocks until read returns -1 at the end of the file.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        out.close();
    }
}
