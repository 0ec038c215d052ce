/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the bitmap a marker shows.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /**
     * A public field here; the SDK's BitmapDescriptor exposes no bitmap.
     */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
