/*
 * Stand-in for the map SDK's Image: a bitmap shown for a place.
 */
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public class Image {

    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
