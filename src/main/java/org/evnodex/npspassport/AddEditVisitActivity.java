/*
 * Provides a screen to add a new park visit or edit an existing one. onResume reads the launch
 * extras to choose the mode, then either loads the visit from the application's VisitDbHelper or
 * defaults the date to today. Menu actions save, cancel or delete through the same store.
 * DatePickerFragment writes the chosen date back into visitDate and refreshes the date button, and
 * visitDate is kept across recreation through the saved instance state.
 */
package org.evnodex.npspassport;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddEditVisitActivity extends FragmentActivity {
	/**
	 * Set from the "EditVisit" extra. When true, the visit is loaded and updated instead of added,
	 * and the delete item is shown.
	 */
	private boolean editVisit = false;
	private boolean firstParkVisit = false;
	private int parkId;
	/**
	 * -1 when the launch intent carries no "VisitID" extra.
	 */
	private long visitId;
	/**
	 * Null until restored in onCreate, loaded or defaulted in onResume, or set by the date picker.
	 */
	private GregorianCalendar visitDate;

	private void updateDateButton() {
		Button editDate = (Button) this.findViewById(R.id.setDate);
		DateFormat dateFormat = DateFormat.getDateInstance();
		// getDateInstance uses the default style and locale.
		editDate.setText(dateFormat.format(visitDate.getTime()));
	}

	private void loadVisit() {
		VisitDbHelper dbHelper = ((PassportApplication) this.getApplication())
				.getVisitStore();
		EditText editTitle = (EditText) this
				.findViewById(R.id.editVisitTitle);
		EditText editDescr = (EditText) this
				.findViewById(R.id.editVisitDescription);
		Visit visit = dbHelper.getVisit(visitId);
		// Runs on every onResume in edit mode, so the date and text fields are refilled from the
		// store each time.
		visitDate = AppUtils.toCalendar(visit.getDate());
		editTitle.setText(visit.getTitle());
		editDescr.setText(visit.getDescription());
		updateDateButton();
	}

	private void deleteVisit() {
		VisitDbHelper dbHelper = ((PassportApplication) this.getApplication())
				.getVisitStore();
		dbHelper.deletePhotoFiles(visitId);
		dbHelper.deleteVisit(visitId);
		dbHelper.listAppFiles();
	}

	private long saveVisit() {
		VisitDbHelper dbHelper = ((PassportApplication) this.getApplication())
				.getVisitStore();
		EditText editTitle = (EditText) this
				.findViewById(R.id.editVisitTitle);
		EditText editDescr = (EditText) this
				.findViewById(R.id.editVisitDescription);
		String title = editTitle.getText().toString();
		String description = editDescr.getText().toString();
		// Only an exactly empty title is replaced; a title of spaces such as "  " is saved as is.
		if (title.length() == 0)
			title = "My Visit";
		long newVisitId;
		// Updating keeps the existing id. addVisit returns the id of the new row.
		if (editVisit) {
			dbHelper.updateVisit(visitId, visitDate, title, description);
			newVisitId = visitId;
		} else
			newVisitId = dbHelper.addVisit(parkId, visitDate, title,
					description);
		return newVisitId;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_edit_visit);
		// A date chosen before recreation comes back here, and onResume then leaves it in place in
		// add mode.
		if(savedInstanceState != null)
			visitDate = ((GregorianCalendar)savedInstanceState.getSerializable("saveDate"));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_add_edit_visit, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_visit_cancel:
			
			finish();
			break;
		case R.id.menu_visit_save:
			// This local variable shadows the visitId field and holds the id returned by
			// saveVisit.
			long visitId = saveVisit();
			// Only a newly added visit opens the detail screen for its id; an edit just finishes.
			if (!editVisit) {
				Intent i = new Intent(this, VisitDetailActivity.class);
				i.putExtra("VisitID", visitId);
				startActivity(i);
			}
			finish();
			break;
		case R.id.menu_visit_delete:
			deleteVisit();
			// The flag is put on the launching intent, which is returned as the result so the
			// caller can tell the visit was removed.
			getIntent().putExtra("VisitDeleted", true);
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		}

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem deleteMenuItem = menu.findItem(R.id.menu_visit_delete);
		// In add mode the delete item is both hidden and disabled.
		deleteMenuItem.setVisible(editVisit);
		deleteMenuItem.setEnabled(editVisit);
		return true;
	}

	public void onResume() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			firstParkVisit = bundle.getBoolean("FirstParkVisit", false);
			editVisit = bundle.getBoolean("EditVisit", false);
			parkId = bundle.getInt("VisitParkID");
			visitId = bundle.getLong("VisitID", -1);
		}
		// Rebuilding the menu makes onPrepareOptionsMenu see the editVisit value that was just
		// read.
		android.support.v4.app.ActivityCompat.invalidateOptionsMenu(this);
		if (editVisit)
			loadVisit();
		else {
			// The date falls back to the current date only when none was restored or picked.
			if(visitDate == null)
				visitDate = new GregorianCalendar();
			updateDateButton();
		}
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Paired with the restore in onCreate under the same "saveDate" key.
		savedInstanceState.putSerializable("saveDate", visitDate);
	}

	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			int year, month, day;
			AddEditVisitActivity activity = (AddEditVisitActivity) getActivity();
			// In edit mode the dialog opens at the visit's date. In add mode it always opens at
			// today, even after a date has been picked.
			if(activity.editVisit) {
				Calendar calendar = activity.visitDate;
		        year = calendar.get(Calendar.YEAR);
		        month = calendar.get(Calendar.MONTH);
		        day = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
		        month = c.get(Calendar.MONTH);
		        day = c.get(Calendar.DAY_OF_MONTH);
			}
			
			return new DatePickerDialog(
					this.getActivity(), this, year, month,
					day);
		}
		public void onDateSet(DatePicker view, int year, int month, int day) {
			AddEditVisitActivity activity = (AddEditVisitActivity) this.getActivity();
			// DatePicker months start at zero, as GregorianCalendar expects, so the month is
			// passed on unchanged.
			activity.visitDate = new GregorianCalendar(year, month, day);
			activity.updateDateButton();
		}
	}
	
	/**
	 * Opens the date picker dialog; the View argument is not used.
	 */
	public void showTimePickerDialog(View v) {
	    DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.show(this.getSupportFragmentManager(), "datePicker");
	}
}
