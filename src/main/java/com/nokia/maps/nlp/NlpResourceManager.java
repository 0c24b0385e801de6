package com.nokia.maps.nlp;

import android.content.Context;

import com.nokia.maps.ChangeNotifier;

import java.io.File;

/**
 * The understanding database the engine downloads: its notifier tells of a new version (data is
 * the version number), and release drops the downloaded files left in the cache.
 */
class NlpResourceManager {
    static final ChangeNotifier notifier = new ChangeNotifier();

    static void release(Context context) {
        File dir = new File(context.getCacheDir(), "nlp");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
