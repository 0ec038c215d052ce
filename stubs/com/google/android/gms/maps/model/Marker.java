/*
 * Stand-in for the Google Maps SDK's Marker: its position, icon, title and snippet; showInfoWindow
 * has the map show its info window.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final BitmapDescriptor icon;
    private final Consumer<Marker> infoWindowShower;
    private LatLng position;
    private String title;
    private String snippet;

    /**
     * Public here; in the SDK, markers come only from GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * There is no getter here, unlike the SDK's getSnippet.
     */
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
