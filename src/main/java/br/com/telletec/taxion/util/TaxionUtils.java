package br.com.telletec.taxion.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import br.com.telletec.taxion.model.Device;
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
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Parses the text with the pattern; null or unreadable text gives null. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The same wall-clock time, read as UTC. */
    public static Date normalizeToUtc(Date date) {
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** Parses a decimal that may use a comma; unreadable text gives 0. */
    public static double parseDoubleSafe(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Cuts the value to the given number of decimals, without rounding. */
    public static double truncateDecimals(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return (value < 0 ? Math.ceil(value * factor) : Math.floor(value * factor)) / factor;
    }

    /** Four binary digits for each hexadecimal digit, e.g. "A1" gives "10100001". */
    public static String hexToBinary(String hex) {
        StringBuilder bits = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String b = Integer.toBinaryString(Integer.parseInt(String.valueOf(c), 16));
            bits.append("0000".substring(b.length())).append(b);
        }
        return bits.toString();
    }

    // Aparelho

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Applies the language stored in the settings to the app's resources. */
    public static void applyAppLocale() {
        Device device = App.getSettings().getDevice();
        if (device == null || device.getLanguage() == null) return;
        Locale locale = new Locale(device.getLanguage().name());
        Locale.setDefault(locale);
        Context context = AppContextHolder.getContext();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getDeviceId2(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Imagens

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Teclado

    public static void hideKeyboard(Context context, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
    }
}
