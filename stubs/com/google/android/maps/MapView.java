// A stand-in for the Google Maps add-on class MapView, drawing no tiles and talking to no server.
// Keeps a centre and a zoom level, draws its overlays on a plain background, places child views at
// map points and offers taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    /** Size assumed for projections while the view has not been laid out. */
    static final int DEFAULT_WIDTH = 480;
    static final int DEFAULT_HEIGHT = 800;

    private static final String KEY_LATITUDE = "com.google.android.maps.MapView.centerLatitudeE6";
    private static final String KEY_LONGITUDE = "com.google.android.maps.MapView.centerLongitudeE6";
    private static final String KEY_ZOOM = "com.google.android.maps.MapView.zoomLevel";

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new LinearProjection();
    private int centerLatitudeE6;
    private int centerLongitudeE6;
    private int zoomLevel = MIN_ZOOM;
    private boolean builtInZoomControls;
    private boolean touchDown;
    private float downX;
    private float downY;
    /** A zoomToSpan asked for before the view had a size: applied in onSizeChanged. */
    int[] pendingSpan;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLatitudeE6, centerLongitudeE6);
    }

    /**
     * A projection that always uses the view's current centre, zoom and size.
     */
    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    /**
     * Writes the centre and zoom level into the bundle.
     */
    public void onSaveInstanceState(Bundle state) {
        state.putInt(KEY_LATITUDE, centerLatitudeE6);
        state.putInt(KEY_LONGITUDE, centerLongitudeE6);
        state.putInt(KEY_ZOOM, zoomLevel);
    }

    /**
     * Reads back what onSaveInstanceState(Bundle) wrote; a bundle without those keys changes
     * nothing.
     */
    public void onRestoreInstanceState(Bundle state) {
        if (state == null || !state.containsKey(KEY_ZOOM)) {
            return;
        }
        centerLatitudeE6 = state.getInt(KEY_LATITUDE, centerLatitudeE6);
        centerLongitudeE6 = state.getInt(KEY_LONGITUDE, centerLongitudeE6);
        changeZoom(state.getInt(KEY_ZOOM, zoomLevel));
        mapMoved();
    }

    void moveCenter(GeoPoint point) {
        if (point == null) {
            return;
        }
        centerLatitudeE6 = point.getLatitudeE6();
        centerLongitudeE6 = point.getLongitudeE6();
        mapMoved();
    }

    int changeZoom(int zoom) {
        pendingSpan = null;
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mapMoved();
        return zoomLevel;
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
    }

    /**
     * Pixels per degree at a zoom level, for a world 256 * 2^zoom pixels wide.
     */
    static double pixelsPerDegree(int zoom) {
        return 256.0 * Math.pow(2, zoom) / 360.0;
    }

    private void mapMoved() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Places a child with MapView.LayoutParams so that its bottom centre sits on the pixel of its
     * point; any other child goes at the top left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Point pixel = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                projection.toPixels(((LayoutParams) params).point, pixel);
                x = pixel.x - width / 2;
                y = pixel.y - height;
            }
            child.layout(x, y, x + width, y + height);
        }
    }

    /**
     * Draws the overlays, first to last, then the child views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * A tap (a touch that lifts near where it went down) is offered to the overlays from last to
     * first until one handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean tap = !touchDown
                        || (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop);
                touchDown = false;
                if (tap) {
                    GeoPoint point = projection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
                    List<Overlay> current = new ArrayList<Overlay>(overlays);
                    for (int i = current.size() - 1; i >= 0; i--) {
                        if (current.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Linear mapping with the map centre at the view's centre: x grows with longitude, y shrinks
     * with latitude, both at pixelsPerDegree(zoom).
     */
    private class LinearProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double scale = pixelsPerDegree(zoomLevel) / 1E6;
            double dx = ((long) in.getLongitudeE6() - centerLongitudeE6) * scale;
            double dy = ((long) in.getLatitudeE6() - centerLatitudeE6) * scale;
            out.set((int) Math.round(viewWidth() / 2 + dx), (int) Math.round(viewHeight() / 2 - dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double scale = pixelsPerDegree(zoomLevel) / 1E6;
            double dx = x - viewWidth() / 2;
            double dy = viewHeight() / 2 - y;
            long lat = centerLatitudeE6 + Math.round(dy / scale);
            long lon = centerLongitudeE6 + Math.round(dx / scale);
            return new GeoPoint((int) lat, (int) lon);
        }
    }

    /**
     * Layout parameters that pin a child view to a map point.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The child's bottom centre sits on its point. */
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
