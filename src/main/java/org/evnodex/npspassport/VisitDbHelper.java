/*
 * Stores park visits, their photos and a list of parks still to visit in a local SQLite database,
 * and mirrors summary values into the "prefVisit" shared preferences. Most methods open the
 * database, run one statement or query and close it again, so no connection is kept between calls;
 * getVisitsByPark instead returns a live cursor. Adding or removing a park to visit, and adding or
 * deleting a visit, then recount distinct park ids and rewrite the stored counts; visit changes
 * also rewrite the comma-separated visited-park list. Photo images sit in the app's files
 * directory as the stored file name plus ".jpg", and the database holds only their names.
 */
package org.evnodex.npspassport;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class VisitDbHelper extends SQLiteOpenHelper
{
	/**
	 * Used for the files directory that holds photo images and for the shared preferences.
	 */
	Context context;

	public VisitDbHelper (Context c)
	{

		// Opens the database named visit_data at schema version 1; onCreate runs only when the
		// database is first created.
		super(c, "visit_data", null, 1);

		context = c;
	}

	@Override
	public void onCreate (SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE DBVersion(VersionNumber INTEGER NOT NULL DEFAULT 1);");
		db.execSQL("CREATE TABLE ParksToVisit(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ParkID INTEGER NOT NULL );");
		// The Title and VisitDescription columns are NOT NULL, so an insert with a null title or
		// description fails, and addVisit then returns -1.
		db.execSQL("CREATE TABLE VisitMaster(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ParkID INTEGER NOT NULL , VisitDate INTEGER NOT NULL  DEFAULT 0, VisitTime INTEGER NOT NULL  DEFAULT 0, Title VARCHAR NOT NULL , VisitDescription VARCHAR NOT NULL);");
		// Each photo row points at its visit through VisitMasterID; no foreign key links them, so
		// deleteVisit removes the photo rows itself.
		db.execSQL("CREATE TABLE VisitPhoto(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , VisitMasterID INTEGER NOT NULL , PhotoFileName VARCHAR NOT NULL , PhotoTitle VARCHAR, PhotoComment VARCHAR, PhotoDate INTEGER DEFAULT 0);");
	}

	/**
	 * With the version fixed at 1 this does nothing; raising the version would leave the existing
	 * tables as they are.
	 */
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Empty.
	}



	// Logs the files in the app's files directory.
	public void listAppFiles()
	{
		File baseDir = context.getFilesDir();
		File[] files = baseDir.listFiles();
		if (files.length > 0)
		{
			for (int i = 0; i < files.length; i++)
			{
				Log.d("VisitDBHelper", "Item in directory: " + files[i]);
			}
		}
		else
		{
			Log.d("VisitDBHelper", "Directory empty.");
		}
		// Free space is logged after the listing whether or not the directory had entries.
		AppUtils.logFreeDiskSpace(context);
	}

	public void deletePhotoFiles(long id)
	{
		// Reads the visit's photo rows, so this must run before deleteVisit removes them; called
		// afterwards it finds an empty list and deletes no file.
		ArrayList<Photo> photos = getVisitWithPhotos(id).getPhotos();
		for (Photo p : photos)
		{
			// The stored name has no extension, so ".jpg" is appended here, as in deletePhoto and
			// the adapter.
			File file = new File(context.getFilesDir(), p.getFileName() + ".jpg");
			if (file.exists())
			{
				boolean deleted = file.delete();
				if (deleted)
					Log.d("VisitDBHelper", "Return code OK. File deleted");
			}
		}
	}

	public void updatePhotoTitle (long id, String newTitle)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		// The id here is the photo's own row id in VisitPhoto, not the visit's id.
		cv.put("PhotoTitle", newTitle);

		// No two photos can share the same row id in the table. 
		db.update("VisitPhoto", cv, "_id=?", new String[] {Long.toString(id)});

		db.close();
	}

	public void updateVisit (long id, GregorianCalendar date, String title, String description)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		// ParkID is left as it is, so the visited-park count and list need no refresh after this
		// update.
		cv.put("VisitDate", AppUtils.toUnixSeconds(date));
		cv.put("Title", title);
		cv.put("VisitDescription", description);

		// No two visits can share the same row id in the table. 
		db.update("VisitMaster", cv, "_id=?", new String[] {Long.toString(id)});

		db.close();
	}

	public void addParkToVisit (int id)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		// A second row with the same ParkID is not prevented; the counts and strings below use
		// DISTINCT or a set, so a park stored twice is still counted once.
		cv.put("ParkID", id);

		db.insert("ParksToVisit", null, cv);

		db.close();

		// Runs after close because it opens and closes the database on its own.
		saveParksToVisitCount();
	}

	public void removeParkToVisit (int id)
	{
		SQLiteDatabase db = getWritableDatabase();

		// Deletes every row with this ParkID, so duplicates added earlier all go at once.
		db.delete("ParksToVisit", "ParkID=?", new String[] {Integer.toString(id)});

		db.close();

		saveParksToVisitCount();
	}

	// Return value is the row id of the newly added visit. 
	// If there is a problem it returns -1.
	public long addVisit (int id, GregorianCalendar date, String title, String description)
	{
		// A visited park is no longer a park to visit.
		removeParkToVisit(id);

		// The park-to-visit row has already been removed at this point, even if the insert below
		// then fails.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("ParkID", id);
		cv.put("VisitDate", AppUtils.toUnixSeconds(date));
		cv.put("Title", title);
		cv.put("VisitDescription", description);

		// The result is the new row id, or -1 if insert hits an error such as a null title.
		long lastVisitID = db.insert("VisitMaster", null, cv);

		db.close();

		saveVisitedParkCount();
		// Both refreshes run after close and read the table again, so they include the visit just
		// inserted.
		saveVisitedParks();

		return lastVisitID;
	}

	public void deleteVisit (long id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Delete the visit from the SQL DB.
		String[] ids = new String[] {Long.toString(id)};

		// Photo rows are matched by VisitMasterID, which equals the visit's _id; their image files
		// stay on disk unless deletePhotoFiles ran first.
		db.delete("VisitMaster", "_id=?", ids);
		db.delete("VisitPhoto", "VisitMasterID=?", ids);

		db.close();

		saveVisitedParkCount();
		saveVisitedParks();
	}


	public void addPhoto (long id, String photoFileName)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("VisitMasterID", id);
		// The caption starts as empty text rather than null; the file name is stored without
		// ".jpg".
		cv.put("PhotoTitle", "");
		cv.put("PhotoFileName", photoFileName);

		db.insert("VisitPhoto", null, cv);

		db.close();
	}

	public void deletePhoto (long id, String photoFilename)
	{
		// Delete the photo file from internal storage. 
		File f = new File(context.getFilesDir(), photoFilename + ".jpg");
		// Removes the image file first, then the row; id is the photo's row id, not the visit's.
		if (f.exists())
		{
			boolean deleted = f.delete();
			if (deleted)
				Log.d("VisitDBHelper", "Return code OK. File deleted");
		}
		SQLiteDatabase db = getWritableDatabase();

		// No two photos can share the same row id in the table. 
		db.delete("VisitPhoto", "_id=?", new String[] {Long.toString(id)});

		db.close();
	}

	public Cursor getVisitsByPark (int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// The database stays open and the cursor is returned unclosed, so the caller must close it
		// when done.
		return db.rawQuery("select * from VisitMaster where ParkID = " + id, null);
	}

	public void closeDb()
	{
		// getWritableDatabase opens the connection if needed, so close always has a connection to
		// act on.
		SQLiteDatabase db = getWritableDatabase();
		db.close();
	}

	public Visit getVisit (long visitID)
	{

		SQLiteDatabase db = getWritableDatabase();

		// If no row matches, the Visit below gets null title and description and date -1.
		Cursor cursor = db.rawQuery("select * from VisitMaster where _id = " + visitID, null);
		String visitTitle = null, visitDescription = null;
		long visitDate = -1;
		if (cursor != null && cursor.moveToFirst())
		{
			visitTitle = cursor.getString(cursor.getColumnIndex("Title"));
			visitDescription = cursor.getString(cursor.getColumnIndex("VisitDescription"));
			visitDate = cursor.getLong(cursor.getColumnIndex("VisitDate"));
		}
		cursor.close();

		return new Visit(visitTitle, visitDescription, visitDate);
	}

	public boolean hasVisits()
	{
		SQLiteDatabase db = getReadableDatabase();

		// Counts every row in VisitMaster, so two visits to one park give 2.
		long visitCount = DatabaseUtils.queryNumEntries(db, "VisitMaster");

		db.close();

		return visitCount > 0;
	}

	public Visit getVisitWithPhotos (long visitID)
	{

		// A missing visit still gets an empty photo list from the steps below, not null.
		Visit visit = getVisit(visitID);

		ArrayList<Photo> photos = new ArrayList<>();

		SQLiteDatabase db = getWritableDatabase();
		// No ORDER BY is given, so photos come in whatever order SQLite returns the rows.
		Cursor cursor = db.rawQuery("select * from VisitPhoto where VisitMasterID = " + visitID, null);
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				String photoTitle = cursor.getString(cursor.getColumnIndex("PhotoTitle"));
				String photoFileName = cursor.getString(cursor.getColumnIndex("PhotoFileName"));
				long photoID = cursor.getLong(cursor.getColumnIndex("_id"));

				photos.add(new Photo(photoTitle, photoFileName, photoID));
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		visit.setPhotos(photos);

		return visit;
	}

	public int countVisitsForPark (int id)
	{
		int count = 0;

		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = db.rawQuery("select * from VisitMaster where ParkID = " + id, null);

		if (cursor != null)
		{
			// Counts visit rows for one park, unlike saveVisitedParkCount, which counts parks:
			// three visits to park 7 give 3 here.
			count = cursor.getCount();
		}

		cursor.close();
		db.close();

		return count;
	}

	public void saveVisitedParkCount()
	{
		SharedPreferences settings = context.getSharedPreferences("prefVisit", Context.MODE_PRIVATE);

		SQLiteDatabase db = getReadableDatabase();

		// Counts parks, not visits: visits to parks 3, 3 and 7 give 2; an empty table leaves count
		// at 0 because moveToFirst fails.
		Cursor cursor = db.rawQuery("SELECT DISTINCT ParkID FROM VisitMaster", null);

		int count = 0;

		if (cursor != null && cursor.moveToFirst())
		{
			count = cursor.getCount();
		}

		cursor.close();
		db.close();

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("prefParksVisitedCount", count);
		// commit writes before returning, so code reading the preference right after sees the new
		// value.
		editor.commit();
	}

	public void saveParksToVisitCount()
	{
		SharedPreferences settings = context.getSharedPreferences("prefVisit", Context.MODE_PRIVATE);

		SQLiteDatabase db = getReadableDatabase();

		// Duplicate ParkID rows from addParkToVisit are counted once because of DISTINCT.
		Cursor cursor = db.rawQuery("SELECT DISTINCT ParkID FROM ParksToVisit", null);

		int count = 0;

		if (cursor != null && cursor.moveToFirst())
		{
			count = cursor.getCount();
		}

		cursor.close();
		db.close();

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("prefParksToVisitCount", count);
		editor.commit();
	}

	public boolean isParkToVisit (int id)
	{
		boolean parkToVisit = false;

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM ParksToVisit WHERE ParkID = " + id, null);

		if (cursor != null)
		{
			// moveToFirst is true only when at least one row matches, so this is true if the park
			// is listed at all.
			parkToVisit = cursor.moveToFirst();
		}

		cursor.close();
		db.close();

		return parkToVisit;
	}

	// Get a set of distinct park IDs from the VisitMaster table.
	public HashSet<String> getVisitedParkIds()
	{
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT DISTINCT ParkID FROM VisitMaster", null);

		HashSet<String> vp = new HashSet<>();

		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				// ParkID is read as text so the ids can be joined into one string.
				vp.add(cursor.getString(cursor.getColumnIndex("ParkID")));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return vp;
	}

	public void saveVisitedParks()
	{
		SharedPreferences settings = context.getSharedPreferences("prefVisit", Context.MODE_PRIVATE);

		// The list is rebuilt from the whole table each time rather than updated one id at a time.
		String commaSeparatedIds = getVisitedParksString();		

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("prefParksVisitedList", commaSeparatedIds);
		editor.commit();
	}

	public String getVisitedParksString()
	{
		// The ids come from a HashSet, so repeats are dropped (parks 3, 3, 7 give two ids) and
		// their order in the string is not fixed.
		return AppUtils.joinWithSeparator(getVisitedParkIds(), ",");
	}

	public String getParksToVisitString()
	{
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM ParksToVisit", null);

		HashSet<String> ptvs = new HashSet<>();

		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				// The set drops ParkID values stored more than once.
				ptvs.add(cursor.getString(cursor.getColumnIndex("ParkID")));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return AppUtils.joinWithSeparator(ptvs, ",");
	}
}
