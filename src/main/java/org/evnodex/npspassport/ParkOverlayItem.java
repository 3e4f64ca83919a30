/*
 * Map marker carrying a park id and a main-location flag. Main locations draw a star, and other
 * locations leave the overlay's default pin.
 */
package org.evnodex.npspassport;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ParkOverlayItem extends OverlayItem {

    private Context context;
    private int parkId;
    private boolean mainLocation;

    public ParkOverlayItem(double lat, double lng, int pid, boolean main, String name, String desc, Context context) {
        super(toGeoPoint(lat, lng), name, desc);
        parkId = pid;
        mainLocation = main;
        this.context = context;
    }

    public static GeoPoint toGeoPoint(double lat, double lng) {
        // Degrees become truncated microdegree ints: 44.4280 gives 44428000.
        return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
    }

    public int getParkId() {
        return parkId;
    }

    public boolean isMainLocation() {
        return mainLocation;
    }

    // Note: Overriding the default drawable
    @Override
    public Drawable getMarker(int stateBitset) {
        if (mainLocation) {
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.location_star);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return ParkItemizedOverlay.withBottomCenterBounds(drawable);
        } else {
            // A null marker makes the overlay fall back to its default pin for this item.
            return null;
        }
    }

}
