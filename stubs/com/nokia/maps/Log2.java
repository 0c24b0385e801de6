/*
 * Stand-in for the map SDK's logger (com.nokia.maps.Log2): writes to android.util.Log, formatting
 * the message with its arguments when there are any.
 */
package com.nokia.maps;

import android.util.Log;

public class Log2 {

    private static String text(String message, Object... args) {
        if (args == null || args.length == 0 || message == null) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(tag, text(message, args));
    }

    public static void debug(String tag, String message, Object... args) {
        d(tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, text(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        e(tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, text(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        w(tag, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        Log.i(tag, text(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        i(tag, message, args);
    }
}
