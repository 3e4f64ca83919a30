// A stand-in for the Google Maps add-on class MapActivity, drawing no tiles and talking to no server.
// The activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
