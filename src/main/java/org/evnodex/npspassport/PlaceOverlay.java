/*
 * Shows a list of IndexedPlace markers on the map, each anchored at the bottom centre of the
 * marker image. A tap sends the tapped place and its position to the owning
 * CancellationLocationMapActivity.
 */
package org.evnodex.npspassport;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class PlaceOverlay extends ItemizedOverlay<IndexedPlace> {

  private ArrayList<IndexedPlace> items;
  private CancellationLocationMapActivity activity;
  
  public PlaceOverlay(Drawable defaultMarker, CancellationLocationMapActivity activity) {
    super(ItemizedOverlay.boundCenterBottom(defaultMarker));
    this.activity = activity;
  }

  protected IndexedPlace itemAt(int index) {
    return this.items.get(index);
  }

  /**
   * Call this before the overlay is drawn, because size and itemAt read this list. populate makes
   * the overlay re-read the items through size and createItem.
   */
  public void setItems(ArrayList<IndexedPlace> items) {
    this.items = items;
    this.populate();
  }

  public IndexedPlace getPlace(int i) {
    return this.itemAt(i);
  }

  @Override
  protected OverlayItem createItem(int i) {
    return this.itemAt(i);
  }
  
  @Override
  protected boolean onTap(int index) {
    IndexedPlace place = this.items.get(index);
    activity.showParkInfo(place, index);
    // Returning true marks the tap as handled.
    return true;
  }

  @Override
  public int size() {
    return this.items.size();
  }
}
