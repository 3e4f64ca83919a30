/*
 * A MapView that reports zoom changes. After each draw it compares the current zoom level with the
 * last one seen and, when they differ, calls the registered OnZoomChangedListener.
 */
package org.evnodex.npspassport;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class ZoomAwareMapView extends MapView {

  /**
   * Starting at -1 makes the first draw count as a change, because map zoom levels are positive.
   */
  private int lastZoomLevel = -1;
  private OnZoomChangedListener zoomListener;

  public ZoomAwareMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ZoomAwareMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ZoomAwareMapView(Context context, String apiKey) {
    super(context, apiKey);
  }

  public void setZoomListener(OnZoomChangedListener listener) {
    this.zoomListener = listener;
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (this.getZoomLevel() != this.lastZoomLevel) {
      if (this.zoomListener != null) {
        this.zoomListener.onZoomChanged();
      }
      // Updated even when no listener is set, so a listener added later is told only about later
      // changes.
      this.lastZoomLevel = this.getZoomLevel();
    }
  }

  public interface OnZoomChangedListener {
    public void onZoomChanged();
  }
}
