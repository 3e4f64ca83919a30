/*
 * Shows one park's GPS locations as pins on a map and lets the user toggle a second layer of parks
 * near it. onCreate reads the park _id from the intent extras and loads that park's locations into
 * parkOverlay. On a fresh start it zooms to fit them and centers on the main location.
 * showParkInfo stores a place and its index, and dialog 0 is filled from that selection in
 * onPrepareDialog. The selected index goes through the saved-state bundle so it survives
 * recreation, and the nearby overlay is built lazily from the menu toggle.
 */
package org.evnodex.npspassport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class CancellationLocationMapActivity extends MapActivity {

	private MapView mapView;
	private PlaceOverlay parkOverlay;
	private IndexedPlace selectedPark;
	/**
	 * -1 means nothing is selected; the OK button resets it to -1, and onSaveInstanceState writes
	 * it only when it is above -1.
	 */
	private int selectedIndex = -1;


	private PlaceOverlay nearbyOverlay;
	/**
	 * nearbyParks is fetched on the first successful toggle and then reused for the life of the
	 * activity.
	 */
	private ArrayList<IndexedPlace> parks, nearbyParks;
	private boolean nearbyEnabled = false;
	
	/* Nearby near POI methods */
	private void toggleNearbyParks(MenuItem item){
		
		// The state flips before any lookup, so each menu press alternates between adding and
		// removing the nearby layer.
		nearbyEnabled = !nearbyEnabled;
		
		if (nearbyEnabled){
			
			item.setTitle(getString(R.string.menu_nearby_parks_on));
			
			// Get Nearby Parks
			PassportApplication app = (PassportApplication) getApplication();
			ParkDatabaseHelper repository = app.getParkRepository();
			
	    	// Have to convert to GeoPointInE6 to Location
			if (nearbyParks == null){
		    	// The search is centered on parkOverlay's center with a radius of 5000. Because
		    	// the result is cached, later toggles reuse the first list rather than querying
		    	// again.
		    	nearbyParks = repository.getNearbyParks(AppUtils.toLocation(parkOverlay.getCenter()), 5000);
			}
			
			// A null lookup leaves the map untouched, and no overlay is created.
			if (nearbyParks == null){
				return;
			}
			
			// The overlay is created once and reused; later toggles only reset its items and
			// re-add it.
			if (nearbyOverlay == null){
				
				Drawable pinView = getResources().getDrawable(R.drawable.location_place);
				
				/* Place Overlay */
				nearbyOverlay = new PlaceOverlay(pinView, this);
			}
			
	    	// Add nearby locations
			nearbyOverlay.setItems(nearbyParks);
			
	    	// Install nearby overlay on the map
			mapView.getOverlays().add(nearbyOverlay);
			
			/* Tell the mapView to redraw itself */
			mapView.invalidate();
			
			Log.i("cancellation", "Adding new overlays");

		} else {
			
			item.setTitle(getString(R.string.menu_nearby_parks_off));
			
			// If the lookup never ran or failed, no overlay was installed, so there is nothing to
			// remove.
			if (nearbyParks == null || nearbyOverlay == null){
				return;
			}
			
	    	// Removing this locations from the map
			mapView.getOverlays().remove(nearbyOverlay);
			
			/* Tell the mapView to redraw itself */
			mapView.invalidate();
			
			Log.i("cancellation", "REMOVING NEARBY overlays");
		}
		
	}	
	
	public void showParkInfo(IndexedPlace park, int index) {
		selectedPark = park;
		selectedIndex = index;
		// Dialog 0 is built once by onCreateDialog; onPrepareDialog runs before every showing and
		// refreshes its title and message from selectedPark.
		showDialog(0);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_activity_cancellation_locations);
	       /* Configure the Action bar */
		AppUtils.configureActionBar(this, true);
		
		PassportApplication app = (PassportApplication) getApplication();
		ParkDatabaseHelper repository = app.getParkRepository();


		int _id = -1;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			_id = extras.getInt("_id");
		}
		
		// _id stays -1 when the intent carries no extras.
		parks = repository.getGpsForPark(_id,true);

		// Find the MAPVIEW defined in the created layout
		mapView = (MapView)findViewById(R.id.cancellation_locations_mapview);
		mapView.setBuiltInZoomControls(true);

		if(savedInstanceState != null) {
			// Restores the map's own zoom and center saved by onSaveInstanceState; the check below
			// then skips repositioning so the restored view is kept.
			mapView.onRestoreInstanceState(savedInstanceState);
		}

		GeoPoint currentCenter = null;
		List mapOverlays = mapView.getOverlays();
		Drawable pinView = getResources().getDrawable(R.drawable.location_place);

		parkOverlay = new PlaceOverlay(pinView,this);
		if (parks != null) {
			parkOverlay.setItems(parks);
			mapOverlays.add(parkOverlay);
		}

		
		// Initial zoom and centering happen only on a fresh start, not after recreation.
		if (parks != null && savedInstanceState == null) {

			// Initial Positioning of markers of the map. First main location is where the map is centered.
			for (IndexedPlace place : parks) {
				if ((null == currentCenter) && (place.isMainLocation())) {
					currentCenter = place.getPoint();
					break;
				}

			}
			// Zoom to fit all locations of the park
			mapView.getController().zoomToSpan(parkOverlay.getLatSpanE6(), parkOverlay.getLonSpanE6());
			// zoomToSpan fits the overlay's latitude and longitude spans, and the center comes
			// from the first main location found in the loop above.
			mapView.getController().setCenter(currentCenter);
		}


	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("oncreate");
			builder.setMessage("oncreate");
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the index stops onSaveInstanceState from saving a dismissed
					// selection.
					selectedIndex = -1;
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_cancellation_location_map, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
		        finish();
		        return true;
		    case R.id.menu_nearby_parks:
		        toggleNearbyParks(item);            // Toggle the nearby parks overlay
		        return true;
		    default:
		        return false;
	    }
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 0:
			AlertDialog alertDialog = (AlertDialog)dialog;
			String message = "";
			// With no selection, the dialog shows an empty message and keeps its previous title.
			if(selectedPark != null) {
				alertDialog.setTitle(selectedPark.getTitle());
				// GeoPoint coordinates are integer microdegrees, so a latitude of 37.5 degrees
				// shows as 37500000.
				message = "Latitude: " + selectedPark.getPoint().getLatitudeE6() + "\nLongitude: " + selectedPark.getPoint().getLongitudeE6() + "\n\n" + selectedPark.getSnippet();
			}
			alertDialog.setMessage(message);
			break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to -1 when the key is absent, which happens whenever nothing was selected at
		// save time.
		selectedIndex = savedInstanceState.getInt("currentItemIndex", -1);
		if(selectedIndex > -1) {
			// Android calls onRestoreInstanceState after onStart, so parkOverlay already exists,
			// built in onCreate.
			selectedPark = parkOverlay.getItem(selectedIndex);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(selectedIndex > -1) {
			outState.putInt("currentItemIndex", selectedIndex);
		}
		// The map view saves its state into the same bundle that onCreate passes to
		// mapView.onRestoreInstanceState.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

}
