/*
 * Downloads an image from the URL on a new thread named nlp_image, decodes it into a Bitmap, wraps
 * that in an Image and hands (this loader, image) to every registered listener. Each load call
 * starts a fresh thread and a fresh download.
 */
package com.nokia.maps.nlp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.here.android.mpa.common.Image;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a place's icon on a worker thread and tells its listeners (loader, Image) once loaded.
 */
class ImageLoader {
    final ChangeNotifier listeners = new ChangeNotifier();
    private final String url;

    ImageLoader(String url) {
        this.url = url;
    }

    void load() {
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // A body that does not decode gives a null bitmap, so listeners hear nothing
                    // and nothing is logged.
                    if (bitmap != null) {
                        Image image = new Image();
                        image.setBitmap(bitmap);
                        // Listeners run on the worker thread.
                        listeners.notifyListeners(ImageLoader.this, image);
                    }
                } catch (Exception e) {
                    Log2.w("here_nlp", "Image " + url + " can't be loaded: " + e);
                }
            }
        }, "nlp_image");
    }
}
