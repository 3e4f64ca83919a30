package org.evnodex.npspassport;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 
 * This activity is responsible for looking up parks in various ways.
 * 
 *
 */
public class FindByActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Static, so it is shared by every instance. It is filled once per process by
	 * loadDesignationAbbreviations.
	 */
	public static HashMap<String, String> parkDesignationAbbreviations;
	/**
	 * Reloaded from preferences on every onResume so that visited marks stay current.
	 */
	public static HashSet<String> visitedParkCodes;
	
	ListView parkList;
	Cursor cursor;
	private ParkCursorAdapter parkAdapter;
	private BroadcastReceiver gpsReceiver;
	private boolean showHeader = false;
	private boolean isUserList = false;
	private boolean hasRegion = false;
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findby);
		
		boolean isActionBarEnabled =true;
		
		Bundle extras = getIntent().getExtras();
		// Without extras, the action bar is on and no header is shown.
		if (extras != null) {
			isActionBarEnabled = extras.getBoolean("showActionBar", true);
			hasRegion = (extras.getString("Region") != null);
			showHeader = extras.getBoolean("showHeader",false);
		}
		
		// Configure the Action bar
		if (isActionBarEnabled){
			// Only the action-bar-less variant listens for GPS broadcasts and reloads the list
			// when they arrive.
			AppUtils.configureActionBar(this, true);
		} else {
			
			/* LISTEN FOR INTENT GPS */
			gpsReceiver = new BroadcastReceiver() {					
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("LocalNotificationGPSDistanceChanged")||
							action.equals("LocalNotificationGPSUserPositionChanged")){ 

						getSupportLoaderManager().restartLoader(1, null, FindByActivity.this);
						
					}
				}
			};
			
			// The same receiver is registered for both actions. A single unregisterReceiver in
			// onDestroy removes both registrations.
			LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, 
					new IntentFilter("LocalNotificationGPSDistanceChanged"));
			LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, 
					new IntentFilter("LocalNotificationGPSUserPositionChanged"));

		}
		
		// See which items we are showing in our List
		
		String[] fromColumns = {	"ParkName",
				"ParkCode",
				"City"};
		
		// Fields on the UI to which we map
		int[] toViews = {R.id.row_park_parkName,
				R.id.imageView1,
				R.id.row_park_parkCityState};

		// Create an adapter to bind the cursor for the park list
		parkAdapter = new ParkCursorAdapter(this, R.layout.row_park, null, fromColumns, toViews, 0,hasRegion,showHeader);
		
		// Wire the ListView to use our ParkCursorAdapter
		ListView parkList = (ListView)findViewById(R.id.parkList);
		parkList.setAdapter(parkAdapter);
		parkList.setClickable(true);
		parkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view,
					int _position, long _id) {
				Intent intent = new Intent(FindByActivity.this, ParkDetailActivity.class);
				// The long row id is narrowed to int for the "_id" extra.
				intent.putExtra("_id", (int)_id);
				startActivity(intent);
			}
		});
		this.parkList = parkList;
		
	    loadDesignationAbbreviations();
	}

	private void loadDesignationAbbreviations() {
		if(parkDesignationAbbreviations == null) {
			String[] designations = getResources().getStringArray(R.array.park_designations_array);
			String[] abbreviations = getResources().getStringArray(R.array.park_designations_abbreviations_array);
			HashMap<String, String> map = new HashMap<String, String>(designations.length);
			// Entry i of each resource array forms one pair, so the abbreviations array must be at
			// least as long as the designations array.
			for(int i=0;i<designations.length;i++) {
				map.put(designations[i], abbreviations[i]);
			}
			parkDesignationAbbreviations = map;
		}
	}

	/* Show the park name filter box */
	private void showFilterBox(){
		EditText et = (EditText)findViewById(R.id.listFilter);
		et.setVisibility(View.VISIBLE);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args) {
		// This is called when a new Loader needs to be created
		// Needs to construct and return a CursorLoader
		
		// See which item has been selected
		// and show related park list
		String refineBy = "All";
		String refineValue = null;
		String gpsDistance = null;
		Bundle extras = getIntent().getExtras();
		// Extras are checked in a fixed order: State, then Region, GPS, Visited, ToVisit. Only the
		// first key found is used.
		if (extras != null) {
			// This activity will display a list of parks filtered according
			// to information provided in the extras
			if (extras.getString("State") != null) {
				refineBy = "State";
				setTitle(getString(R.string.find_by_state));

				// short-form state name to search for
				refineValue = extras.getString("State");
			}
			else if (extras.getString("Region") != null) {
				refineBy = "Region";
				setTitle(getString(R.string.find_by_region));

				refineValue = extras.getString("Region");
			}
			else if (extras.containsKey("GPS")) {
				refineBy = "GPS";
				// With no known location, both values stay null and the provider returns no cursor
				// for GPS.
				if (TabActivityMapList.lastLocation != null) {
						// The latitude goes in the second slot and the longitude in the third
						// slot, which the provider reads as projection[2]. The locale may render
						// the decimal separator as a comma, which the provider converts back.
						refineValue = Location.convert(TabActivityMapList.lastLocation.getLatitude(), Location.FORMAT_DEGREES);
						gpsDistance = Location.convert(TabActivityMapList.lastLocation.getLongitude(), Location.FORMAT_DEGREES);
				}
			}
			else if (extras.containsKey("Visited")) {
				refineBy = "Visited";
				// Marking a user list makes onResume restart the loader each time, since these
				// lists can change while this screen is in the background.
				isUserList = true;
				setTitle(getString(R.string.find_by_parksVisited));

			}
			else if (extras.containsKey("ToVisit")) {
				refineBy = "ToVisit";
				isUserList = true;
				setTitle(getString(R.string.find_by_parksToVisit));
				
			} else {
				setTitle(getString(R.string.find_by_name));
				showFilterBox();
			}
		} else {
			setTitle(getString(R.string.find_by_name));
			showFilterBox();
		}
		
		// This is passed as the projection, but it holds the refine type and its values rather
		// than column names. ParkDataContentProvider.query decodes it by position.
		String [] projection = new String[] {refineBy, refineValue,gpsDistance};
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed
		return new CursorLoader(
				this, ParkDataContentProvider.CONTENT_URI, projection, null, null, null
				);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
				// above is about to be closed
		parkAdapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// When the load finishes swap in the new cursor
		if (data != null){
		parkAdapter.swapCursor(data);
		// Filtering replaces the cursor with a search by name prefix. Typing in the filter box
		// drives it through afterTextChanged.
		parkAdapter.setStringConversionColumn(data.getColumnIndex("ParkName"));
		parkAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			public Cursor runQuery(CharSequence constraint) {

				String parkPrefix = (constraint != null ? constraint.toString() : null);
				
		        // Perform database query to match park name
				PassportApplication app = (PassportApplication) getApplication();
				ParkDatabaseHelper repository = app.getParkRepository();
				return repository.searchParksByName(parkPrefix);
		    }
		});
		
		// Hook up the filter box to do the searching
		EditText et = (EditText)findViewById(R.id.listFilter);
		et.addTextChangedListener(new TextWatcher() {
		     public void afterTextChanged(Editable s) {
		    	 parkAdapter.getFilter().filter(s.toString());
		     }
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		     public void onTextChanged(CharSequence s, int start, int before, int count) { }
		   });
		
		// Fast scroll is enabled only for lists without section headers.
		if (showHeader == false){
			parkList.setFastScrollEnabled(true );
		}

		// If there are no filter results (Zero results returned), then show a dialog
		if (data.getCount() <= 0){
		String zeroParksMessage = getString(R.string.alert_zero_results_returned_message);
		
		// Add suggestion when the user is looking at a personal park list
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("ToVisit") || extras.containsKey("Visited")){
			zeroParksMessage = zeroParksMessage+getString(R.string.alert_zero_results_returned_message_visit);
		}
		
		//Set the proper dialog message
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(zeroParksMessage)
		.setTitle(R.string.alert_zero_results_returned_title)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog,
	                  int whichButton) {
	        	   finish();
	            }
	        });

		// Show the alert
		dialogBuilder.create().show();
		
		}
		} 
		
		// Keep a reference to the loaded cursor (may be null)
		cursor = data; 
	}

	@Override
	protected void onDestroy() {
		if(gpsReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        handled = true;
	        break;
		default:
			handled = false;
		}
		return handled;
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		   // Must always prepare the loader even if there is no user specific data otherwise onLoadFinished will be never called.
			if (isUserList || firstLoad){
				// The loader is prepared before super.onResume. It reloads on every resume for
				// user lists, but only on the first resume otherwise.
				getSupportLoaderManager().restartLoader(1, null, this);
				firstLoad =false;
			}
		
			// Load visited parks so they can be marked as visited
			loadVisitedParks();
			super.onResume();
	}
	
	private void loadVisitedParks(){
		SharedPreferences sharedPreferences = getSharedPreferences("prefVisit", Context.MODE_PRIVATE);
		// A missing preference gives an empty string, which is passed to splitToSet as is.
		String visitedCodes = sharedPreferences.getString("prefParksVisitedList", "");
		visitedParkCodes = AppUtils.splitToSet(visitedCodes);
	}

}
