// A stand-in for the Google Maps add-on class Projection, drawing no tiles and talking to no server.
// Converts between map points and pixels of a MapView for its current centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /**
     * Writes the pixel of the point into out (a new Point when out is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
