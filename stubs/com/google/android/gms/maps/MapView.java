/*
 * Stand-in for the Google Maps SDK's MapView, which needs the Google Play services app to draw.
 * A FrameLayout that hands its one GoogleMap to the callback on the main thread and shows the
 * map's info window on itself. No map tiles are drawn.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private View infoWindow;

    public MapView(Context context) {
        super(context);
    }

    /**
     * Empty here; the SDK builds its map in onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Unlike the SDK, this may be called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    void showInfoWindow(View window) {
        removeView(infoWindow);
        infoWindow = window;
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
