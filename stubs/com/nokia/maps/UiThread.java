/*
 * Stand-in for the map SDK's UI-thread poster (com.nokia.maps.UiThread): runs tasks on the main
 * looper. TaskScheduler, UiDispatcher, TaskDispatcher and DelayedTasks are the same poster.
 */
package com.nokia.maps;

import android.os.Handler;
import android.os.Looper;

public class UiThread {

    private static Handler handler;

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable task) {
        handler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        handler().postDelayed(task, delayMs);
    }

    public static void cancel(Runnable task) {
        handler().removeCallbacks(task);
    }
}
