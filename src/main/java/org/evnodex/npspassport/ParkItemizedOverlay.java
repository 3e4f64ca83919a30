/*
 * Map overlay that draws park markers from a list and hands taps back to its activity. setItems
 * replaces the list and calls populate, which makes ItemizedOverlay read size() and fetch each
 * marker through createItem.
 */
package org.evnodex.npspassport;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ParkItemizedOverlay extends ItemizedOverlay<ParkOverlayItem> {
    private ParkLocationMapActivity activity;
    private ArrayList<ParkOverlayItem> items;

    public ParkItemizedOverlay(Drawable pin, ParkLocationMapActivity activity) {
        // The pin is bounded so that its bottom centre sits on the point.
        super(withBottomCenterBounds(pin));
        this.activity = activity;
        items = new ArrayList<ParkOverlayItem>();
    }

    public static Drawable withBottomCenterBounds(Drawable pin) {
        return boundCenterBottom(pin);
    }

    protected ParkOverlayItem getItemAt(int index) {
        return items.get(index);
    }

    public void clearItems() {
        items.clear();
    }

    public void setItems(ArrayList<ParkOverlayItem> ilist) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up here.
        items = ilist;
        populate();
    }

    public boolean hasNoItems() {
        return items.isEmpty();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return getItemAt(i);
    }

    @Override
    protected boolean onTap(int i) {
        ParkOverlayItem item = items.get(i);
        this.activity.showPark(item);
        // Returning true marks the tap as handled.
        return true;
    }

    @Override
    public int size() {
        return items.size();
    }
}
