/*
 * Serves as the home screen and routes the user to the park lookup screens. onClick and the search
 * spinner share the same destinations: a by-name list in FindByActivity, or a state or region
 * chooser dialog that opens FindByActivity with a State or Region extra. Two buttons open
 * TabActivityMapList in nearby or visited mode, with the mode passed as an enum ordinal. onResume
 * reads the visited and to-visit counts from the prefVisit shared preferences into two button
 * labels. The three nested dialog fragments build the region chooser, the state chooser and the
 * feedback email chooser.
 */
package org.evnodex.npspassport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

/**
 * The MainActivity is the home screen for this application.
 * 
 * It offers a search spinner (by name / state / region), buttons for nearby parks,
 * visited parks and parks to visit, and a button opening the passport store webpage.
 * 
 *
 */

public class MainActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * onClick tells clicked views apart by comparing them by reference against these fields.
	 */
	Button findByNameButton;
	Button findByStateButton;
	Button findByRegionButton;
	Button nearbyParksButton;
	Button parksVisitedButton;
	Button parksToVisitButton;
	Button passportStoreButton;

    @Override
	public void onClick(View v) {
		Intent intent;
		if(v == findByNameButton) {
			intent = new Intent(this,FindByActivity.class);
			startActivity(intent);
		}
		else if (v == findByStateButton) {
			DialogFragment newFragment = new StateDialogFragment();
			newFragment.show(getSupportFragmentManager(), "FindByStateDialog");
		}
		else if (v == findByRegionButton) {
			DialogFragment newFragment = new RegionDialogFragment();
			newFragment.show(getSupportFragmentManager(), "FindByRegionDialog");
		}
		else if (v == nearbyParksButton) {
			intent = new Intent(this, TabActivityMapList.class);	
			// The mode travels as an int ordinal, so the receiving activity must map it back using
			// the same enum order.
			intent.putExtra("gpsMode", TabActivityMapList.GpsMode.NEARBY.ordinal());
			startActivity(intent);
		}
		else if (v == parksVisitedButton) {
			intent = new Intent(this, TabActivityMapList.class);
			intent.putExtra("gpsMode", TabActivityMapList.GpsMode.VISITED.ordinal());
			startActivity(intent);
		}
		else if (v == parksToVisitButton) {
			intent = new Intent(this, FindByActivity.class);
			// FindByActivity checks only containsKey("ToVisit"), so the boolean value itself is
			// never read.
			intent.putExtra("ToVisit", true);
			startActivity(intent);
		}
		
		else if (v == passportStoreButton){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example"));
			startActivity(browserIntent);
		}

    }
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppUtils.configureActionBar(this, false);
		     
		passportStoreButton = (Button) findViewById(R.id.passportStore);
		passportStoreButton.setOnClickListener(this);
		
		Spinner searchByBtn = (Spinner) findViewById(R.id.searchSpinner);
		
		// The spinner's entries come from findBy_array; position 0 acts as a resting item that
		// triggers nothing.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.findBy_array, R.layout.custom_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
		searchByBtn.setAdapter(adapter);
		searchByBtn.setOnItemSelectedListener(this);
		
		nearbyParksButton = (Button) findViewById(R.id.nearbyBPSButton);
		nearbyParksButton.setOnClickListener(this);
		parksVisitedButton = (Button) findViewById(R.id.parksVisitedButton);
		parksVisitedButton.setOnClickListener(this);
		parksToVisitButton = (Button) findViewById(R.id.parksToVisitButton);
		parksToVisitButton.setOnClickListener(this);
		
		PassportApplication application = (PassportApplication) getApplication();
		application.getParkRepository().getDefaultPark();
		
		ParkDatabaseHelper.logDatabasePaths(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> _parent, View _view, int _pos, long _id) {
		// search by spinner button implementation 
		
		Intent intent;
		
		// Position 1 opens the name list, 2 the state dialog and 3 the region dialog; any other
		// non-zero position only resets the spinner.
		if (_pos != 0){
			
			if (_pos == 1){
				intent = new Intent(this, FindByActivity.class);
				startActivity(intent);
			} 	else if (_pos == 2){
				DialogFragment newFragment = new StateDialogFragment();
				newFragment.show(getSupportFragmentManager(), "FindByStateDialog");
			} 	else if (_pos == 3) {
				DialogFragment newFragment = new RegionDialogFragment();
				newFragment.show(getSupportFragmentManager(), "FindByRegionDialog");
			}
				
			// Spinner does not call the listener when the same position is selected again, so
			// resetting to 0 lets the same entry be chosen repeatedly. The callback that this
			// reset itself fires has position 0, which the guard above ignores.
			_parent.setSelection(0);
		}
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		switch(_item.getItemId()) {
			case R.id.menu_about:
				startActivity(new Intent(this,AboutActivity.class));
				break;
			case R.id.menu_backuprestore:
				startActivity(new Intent(this, BackupRestoreActivity.class));
				break;
			case R.id.menu_faq:
				startActivity(new Intent(this,FaqActivity.class));
				break;
			case R.id.menu_sendusupdates:
				DialogFragment newFragment = new SendUpdatesDialogFragment();
				newFragment.show(getSupportFragmentManager(), "SendUpdatesDialog");
				break;
		}
		
		// Returns true for every item, including ids not matched above, so the menu reports each
		// selection as handled.
		return true;
	}
	
	@Override
	public void onResume() {
		// update labels on 2 buttons
		SharedPreferences preferences = getSharedPreferences("prefVisit", Context.MODE_PRIVATE);
		// Missing preferences count as 0, so with 3 parks saved the label reads as the string
		// resource followed by " (3)".
		int parksToVisitCount = preferences.getInt("prefParksToVisitCount", 0);
		int parksVisitedCount = preferences.getInt("prefParksVisitedCount", 0);
		parksToVisitButton.setText(getString(R.string.parksToVisitButton) + " " + "(" + parksToVisitCount + ")");
		parksVisitedButton.setText(getString(R.string.parksVisitedButton) + " " + "(" + parksVisitedCount + ")");
		super.onResume();
	}
	   
	@Override
		public void onStart() {
			super.onStart();
		}

	public static class RegionDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.menu_selectRegion)
				   .setItems(R.array.park_regions_array, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   // Region select
						   
							Intent intent = new Intent(getActivity(), FindByActivity.class);
							// Sent as a string because FindByActivity reads it with getString and
							// the provider parses it with Integer.parseInt; for example, the third
							// entry has id 2 and sends "3".
							intent.putExtra("Region", Integer.toString(id + 1)); // id is 0-based, region id's are 1-based
							// showHeader is given to ParkCursorAdapter, and FindByActivity skips
							// fast scrolling when it is true.
							intent.putExtra("showHeader", true);
							startActivity(intent);
						   
					   }
				   })
				   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						// User cancelled the dialog
					   }
				   });
			return dialogBuilder.create();
		}
	}

	/*
	 * Choose from a dialog which state you want to find.
	 */
	public static class StateDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.menu_selectState)
				   .setItems(R.array.us_states_array, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   // State select
						   String[] stateIds = getResources().getStringArray(R.array.us_states_abbreviations_array);
						   
						   Intent intent = new Intent(getActivity(), FindByActivity.class);
						   // FindByActivity tests the State extra first, so this abbreviation
						   // decides both the title and the query.
						   intent.putExtra("State", stateIds[id]);
						   startActivity(intent);
					   }
				   })
				   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Used when you want to cancel the state selection 
				       @Override
					   public void onClick(DialogInterface dialog, int which) {
						   // User cancelled the dialog
					   }
				   });
			return dialogBuilder.create();
		}
	}

	/*
	 * Dialog fragment which handles email messages
	 */
	public static class SendUpdatesDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.menu_sendusupdates)
				   .setItems(R.array.sendUsUpdates_alert_array, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   // Choose the type of sending us a message
						   String[] alertIds = getResources().getStringArray(R.array.sendUsUpdates_alert_array);
						   
						   // The switch has only a default branch, so every entry produces the
						   // same email, differing only in subject.
						   switch(id) {
									 
							   default:
		
								   // Basic, empty template for sending us a message
								   // about any bug, recommendation or other
								   Intent sendIntent = new Intent(Intent.ACTION_SEND);
								   sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
								   // The subject is the text of the chosen entry, looked up by the
								   // same index in the array that populated the list.
								   sendIntent.putExtra(Intent.EXTRA_SUBJECT, alertIds[id]);
								   // The body starts with blank lines for the user's message,
								   // followed by the device maker, model and product, and the OS
								   // codename and SDK level.
								   sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" +
										   "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT + "\n" + 
										   "OS: " + Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT);
								   sendIntent.setType("plain/text");
								   // createChooser always shows an app picker with the given title
								   // instead of opening a default app.
								   startActivity(Intent.createChooser(sendIntent, getString(R.string.updateEMail_intent_selection_title)));
								   
								   break;
							   }
				       }
				   })
				   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				       // User cancels the sending message
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   // User cancelled the dialog
					   }
				   });
			return dialogBuilder.create();
		}
	}
}
