/*
 * Shows parks as map markers, either those near the last known location within the shared search
 * radius or the repository's favorite park items, chosen by the gpsMode extra. refreshOverlays
 * loads the park list, rebuilds the marker and my-location overlays, zooms to fit and centers; in
 * NEARBY mode it reruns whenever a local broadcast reports a new position or radius. showPark
 * places a name bubble above a park and animates to it, and onZoomChanged keeps that bubble
 * anchored as the zoom changes. The my-location overlay is switched off in onPause and onDestroy
 * and back on in onResume.
 */
package org.evnodex.npspassport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

// TODO: Auto placing balloon. Only scroll if it doesn't fit on screen.
public class ParkLocationMapActivity extends MapActivity implements ZoomAwareMapView.OnZoomChangedListener
{
    /**
     * Looked up again on each refreshOverlays call, which also registers this activity as its zoom
     * listener.
     */
    private ZoomAwareMapView mapView;
    private MyLocationOverlay myLocationOverlay;
    private ParkItemizedOverlay parkOverlay;
    private ArrayList<ParkOverlayItem> parks;
    private TabActivityMapList.GpsMode mode;
    private BroadcastReceiver receiver;
    private LinearLayout bubbleView;
    private TextView bubbleName;
    private ImageButton bubbleDetailButton;
    /**
     * Park whose bubble was last shown; null until showPark runs and not cleared when the bubble
     * is tapped away.
     */
    private ParkOverlayItem selectedPark;

    /**
     * Anchors the bubble's bottom center half its measured height above the park: the point goes
     * to pixels, moves up, and returns as a GeoPoint. Example: a park at pixel y 400 with a
     * 60-pixel bubble anchors at y 370. Before the bubble is measured the height is 0 and it
     * anchors on the point itself.
     */
    private void positionBubble(GeoPoint point) {
        Projection proj = mapView.getProjection();
        Point screenPoint = new Point();

        proj.toPixels(point, screenPoint);
        screenPoint.offset(0, -bubbleView.getMeasuredHeight() / 2);
        GeoPoint markerPoint = proj.fromPixels(screenPoint.x, screenPoint.y);

        MapView.LayoutParams params = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                markerPoint, MapView.LayoutParams.BOTTOM_CENTER);
        bubbleView.setLayoutParams(params);
    }

    private void refreshOverlays() {
        PassportApplication app = (PassportApplication) getApplication();
        ParkDatabaseHelper repository = app.getParkRepository();

        // In NEARBY mode with no location yet, parks keeps its previous value, which is null on
        // the first call, so no markers are added.
        if (mode == TabActivityMapList.GpsMode.NEARBY) {
            if (TabActivityMapList.lastLocation != null) {
                parks = repository.getNearbyParkItems(
                        TabActivityMapList.lastLocation, TabActivityMapList.searchRadius);
            }
        } else {
            parks = repository.getFavoriteParkItems();
        }

        mapView = (ZoomAwareMapView) findViewById(R.id.nearby_gps_mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setZoomListener(this);

        List<Overlay> mapOverlays = mapView.getOverlays();

        // Reset the tiled image overlay with the newly searched parks.
        // If the overlay isn't reset here, the map just accumulates overlays from the initial search location.
        if (parkOverlay != null && !parkOverlay.hasNoItems()) {
            if (myLocationOverlay != null) {
                myLocationOverlay.disableMyLocation();
                myLocationOverlay = null;
            }

            parkOverlay.clearItems();
            mapOverlays.clear();
            mapView.invalidate();
        }

        Drawable marker = this.getResources().getDrawable(R.drawable.location_place);
        // A new overlay is built on every call, even when parks is null.
        parkOverlay = new ParkItemizedOverlay(marker, this); // Tiled Image Overlay

        if (parks != null) {
            parkOverlay.setItems(parks);
            mapOverlays.add(parkOverlay);

            myLocationOverlay = new MyLocationOverlay(this, mapView);
            myLocationOverlay.enableMyLocation();
            mapOverlays.add(myLocationOverlay);
            // Zooms to the span of all markers before centering, so the whole set fits around the
            // chosen center.
            mapView.getController().zoomToSpan(parkOverlay.getLatSpanE6(), parkOverlay.getLonSpanE6());
        }

        // NEARBY mode centers on the user's last location; otherwise on the overlay's own center
        // when it has items.
        if ((mode == TabActivityMapList.GpsMode.NEARBY) && (TabActivityMapList.lastLocation != null)) {
            GeoPoint point = ParkOverlayItem.toGeoPoint(TabActivityMapList.lastLocation.getLatitude(), TabActivityMapList.lastLocation.getLongitude());
            mapView.getController().setCenter(point);
        } else if (parkOverlay != null && !parkOverlay.hasNoItems()) {
            mapView.getController().setCenter(parkOverlay.getCenter());
        }
    }

    @Override
    public void onZoomChanged() {
        // The projection changes with zoom, so the bubble's anchor is recomputed from the stored
        // park point.
        if (selectedPark != null) { // Bubble view present
            positionBubble(selectedPark.getPoint());
        }
    }

    public void showPark(ParkOverlayItem item) {
        // Removing first keeps a single bubble on the map when switching parks.
        mapView.removeView(bubbleView); // Prevent adding more than one bubble to the map
        bubbleName.setText(item.getTitle()); // Update the text name on the Bubble

        // Copied to a final local so the button opens this park's details, not whatever is
        // selected later.
        final int parkID = item.getParkId();
        bubbleDetailButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ParkLocationMapActivity.this, ParkDetailActivity.class);
                        intent.putExtra("_id", parkID);
                        startActivity(intent);
                    }
                }
        );

        // Tapping the bubble itself hides it.
        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.removeView(bubbleView);
            }
        });

        selectedPark = item;
        // Positioned before being added so the first layout uses the computed anchor.
        positionBubble(item.getPoint());
        mapView.addView(bubbleView);
        mapView.getController().animateTo(item.getPoint());
    }

    /**
     * Required by MapActivity; this map shows no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity_nearby_gps);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The mode travels as an enum ordinal, defaulting to NEARBY when the key is absent.
            int modeValue = extras.getInt("gpsMode", TabActivityMapList.GpsMode.NEARBY.ordinal());
            mode = TabActivityMapList.GpsMode.values()[modeValue];
        } else {
            mode = TabActivityMapList.GpsMode.NEARBY;
        }

        // Only NEARBY mode listens, since only it depends on the shared location and radius.
        if (mode == TabActivityMapList.GpsMode.NEARBY) {
            // Listen for updated location and search radius
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("LocalNotificationGPSDistanceChanged") ||
                            action.equals("LocalNotificationGPSUserPositionChanged")) {
                        refreshOverlays();
                    }
                }
            };

            // One receiver is registered under both actions; the single unregister in onDestroy
            // removes it for both.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver,
                    new IntentFilter("LocalNotificationGPSDistanceChanged")
            );

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver,
                    new IntentFilter("LocalNotificationGPSUserPositionChanged")
            );
        }

        // Must run before inflating the bubble, because it sets mapView, which supplies the
        // bubble's layout parameters without attaching it.
        refreshOverlays();

        // Inflate bubble view and extract subviews
        bubbleView = (LinearLayout) getLayoutInflater().inflate(R.layout.map_bubble_park_name, mapView, false);
        bubbleName = (TextView) bubbleView.findViewById(R.id.bubble_parkName);
        bubbleDetailButton = (ImageButton) bubbleView.findViewById(R.id.bubble_button_parkDetail);
    }

    public void onStart() {
        super.onStart();
    }

    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }

        super.onDestroy();
    }

    /**
     * Location updates stop while paused and resume in onResume, only when a location overlay
     * exists.
     */
    public void onPause() {
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }

        super.onPause();
    }

    protected void onResume() {
        if (myLocationOverlay != null) {
            myLocationOverlay.enableMyLocation();
        }

        super.onResume();
    }
}
