// A stand-in for the Google Maps add-on class Overlay, drawing no tiles and talking to no server.
// Something drawn over the map that may also react to taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /**
     * Draws nothing by default.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the tap was handled. Handles nothing by default.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
