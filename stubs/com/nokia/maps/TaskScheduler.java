/*
 * Stand-in for the map SDK's task scheduler (com.nokia.maps.TaskScheduler): the main-looper poster
 * of UiThread.
 */
package com.nokia.maps;

public class TaskScheduler extends UiThread {

    public static void schedule(Runnable task, long delayMs) {
        postDelayed(task, delayMs);
    }

    public static void remove(Runnable task) {
        cancel(task);
    }
}
