// A stand-in for the Google Maps add-on class ItemizedOverlay, drawing no tiles and talking to no
// server. Draws a marker for each of its items and reports taps on them.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds, from its intrinsic size, so that its bottom centre sits on the
     * point it is drawn at, and returns the same marker.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        if (marker == null) {
            return null;
        }
        int width = Math.max(0, marker.getIntrinsicWidth());
        int height = Math.max(0, marker.getIntrinsicHeight());
        marker.setBounds(-width / 2, -height, width / 2, 0);
        return marker;
    }

    /**
     * Reads size() and createItem(i) and keeps the items until the next call.
     */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add((Item) createItem(i));
        }
    }

    protected abstract OverlayItem createItem(int i);

    public abstract int size();

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * The centre of the populated items' bounding box, or null when there are none.
     */
    public GeoPoint getCenter() {
        if (items.isEmpty()) {
            return null;
        }
        long minLat = Long.MAX_VALUE;
        long maxLat = Long.MIN_VALUE;
        long minLon = Long.MAX_VALUE;
        long maxLon = Long.MIN_VALUE;
        for (Item item : items) {
            GeoPoint point = item.getPoint();
            minLat = Math.min(minLat, point.getLatitudeE6());
            maxLat = Math.max(maxLat, point.getLatitudeE6());
            minLon = Math.min(minLon, point.getLongitudeE6());
            maxLon = Math.max(maxLon, point.getLongitudeE6());
        }
        return new GeoPoint((int) ((minLat + maxLat) / 2), (int) ((minLon + maxLon) / 2));
    }

    /**
     * Largest minus smallest latitude of the populated items; 0 when there are none.
     */
    public int getLatSpanE6() {
        if (items.isEmpty()) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Item item : items) {
            int lat = item.getPoint().getLatitudeE6();
            min = Math.min(min, lat);
            max = Math.max(max, lat);
        }
        return max - min;
    }

    /**
     * Largest minus smallest longitude of the populated items; 0 when there are none.
     */
    public int getLonSpanE6() {
        if (items.isEmpty()) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Item item : items) {
            int lon = item.getPoint().getLongitudeE6();
            min = Math.min(min, lon);
            max = Math.max(max, lon);
        }
        return max - min;
    }

    /**
     * Draws each item's marker, in item order, at the item's pixel. Nothing is drawn for the
     * shadow pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point pixel = new Point();
        for (Item item : items) {
            Drawable marker = markerFor(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), pixel);
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Hit-tests the tapped point against each item's marker, from the last item (drawn on top)
     * to the first, and for the first hit returns onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        Point pixel = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerFor(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), pixel);
            // Edges count as inside, so a tap right on the item's point hits its marker.
            Rect bounds = marker.copyBounds();
            int x = tap.x - pixel.x;
            int y = tap.y - pixel.y;
            if (x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Called when the item at index is tapped. Returns true when the tap was handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerFor(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
