/*
 * A map marker that adds an int index to ParkOverlayItem and passes every other constructor
 * argument to the superclass unchanged.
 */
package org.evnodex.npspassport;

import android.content.Context;

public class IndexedPlace extends ParkOverlayItem {

  private int index;
  
  public IndexedPlace(float latitude, float longitude, int parkId,
      boolean stampPlace, String name, String state, int index, Context context) {
    super(latitude, longitude, parkId, stampPlace, name, state, context);
    this.index = index;
  }
}
