// A stand-in for the Google Maps add-on class MapController, drawing no tiles and talking to no
// server. Moves and zooms its MapView at once, without animation.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on the point. A null point is ignored.
     */
    public void setCenter(GeoPoint point) {
        mapView.moveCenter(point);
    }

    /**
     * Same as setCenter: the move is immediate.
     */
    public void animateTo(GeoPoint point) {
        mapView.moveCenter(point);
    }

    /**
     * Sets the zoom level, kept within 1..21, and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mapView.changeZoom(zoomLevel);
    }

    /**
     * Zooms to the largest level (1..21) at which the span fits the view's width and height.
     * The centre is not changed. Before the view has a size, the span is kept and applied once it
     * is laid out.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.pendingSpan = new int[] {latSpanE6, lonSpanE6};
            return;
        }
        double latDegrees = Math.abs((long) latSpanE6) / 1E6;
        double lonDegrees = Math.abs((long) lonSpanE6) / 1E6;
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        int zoom = MapView.MIN_ZOOM;
        for (int z = MapView.MAX_ZOOM; z >= MapView.MIN_ZOOM; z--) {
            double scale = MapView.pixelsPerDegree(z);
            if (lonDegrees * scale <= width && latDegrees * scale <= height) {
                zoom = z;
                break;
            }
        }
        mapView.changeZoom(zoom);
    }
}
