package org.evnodex.npspassport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

public class ParkDataContentProvider extends	ContentProvider {
	
	/**
	 * The authority here must match the one given to uriMatcher below.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://org.evnodex.npspassport.ParkDataContentProvider/parks");
	private static final int ALL_PARKS=100;
	private static final int ONE_PARK = 110;
	
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("org.evnodex.npspassport.ParkDataContentProvider", "parks", ALL_PARKS);
		// "#" only matches digits, so the ONE_PARK branch always gets a numeric last segment.
		// Digits beyond int range make parseInt throw NumberFormatException.
		uriMatcher.addURI("org.evnodex.npspassport.ParkDataContentProvider", "parks/#", ONE_PARK);
	}
	
	ParkDatabaseHelper dbHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// We do not provide for deletion in our ParkDataContentProvider
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// We do not allow the data to be inserted using this provider interface
		return null;
	}

	@Override
	public boolean onCreate() {
		// Open the database helper
		dbHelper = new ParkDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		Cursor result = null;
		
		// See which type of query this is
		switch (uriMatcher.match(uri)) {
			case ALL_PARKS :
				// The projection carries the refine type and its values
				if (projection != null && projection[0].equals("State")){
					result = dbHelper.getParksInState(projection[1]);
				} else if (projection != null && projection[0].equals("Region")){
					// A region value that is not numeric throws NumberFormatException.
					result = dbHelper.getParksInRegion(Integer.parseInt(projection[1]));
				} else if (projection != null && projection[0].equals("GPS")){
					// A null longitude leaves result null.
					if (projection[2] != null){
						
						// Location.convert expects '.' as the decimal separator
						Location lastL = new Location("");
						lastL.setLatitude(Location.convert(projection[1].replace(',', '.')));
						lastL.setLongitude(Location.convert(projection[2].replace(',', '.')));
						result = dbHelper.getNearbyParksCursor(lastL, TabActivityMapList.searchRadius);
					}
				} else if (projection != null && projection[0].equals("ToVisit")){
					result = dbHelper.getFavoriteParks();
				} else if (projection != null && projection[0].equals("Visited")){
					result = dbHelper.getFavoriteGpsRows();
				} else {
					// Query all parks
					result = dbHelper.getAllParksCursor();
				}
				break;
			case ONE_PARK: 
				// Look at the last segment of the path and interpret as _ID of row to be returned
				int _id = Integer.parseInt(uri.getLastPathSegment());
				result = dbHelper.getParkDetails(_id);
				break;
			default:
				// Any other path is rejected.
				throw new IllegalArgumentException ("Unknown URI");
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// We do not provide for updates in this ParkDataContentProvider
		return 0;
	}
	
}
