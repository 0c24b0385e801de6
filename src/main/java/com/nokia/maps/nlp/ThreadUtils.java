/*
 * Creates and starts a new named thread for each task and returns it; the one-argument form names
 * it nlp_worker.
 */
package com.nokia.maps.nlp;

/**
 * Starts work on its own thread.
 */
class ThreadUtils {

    static Thread startThread(Runnable task) {
        return startThread(task, "nlp_worker");
    }

    static Thread startThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.start();
        return thread;
    }
}
