package org.evnodex.npspassport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves a prebuilt SQLite file shipped in assets as "park_data". The file is copied into the app
 * database directory instead of being built by onCreate.
 */
public class ParkDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "park_data";
    /**
     * Raising this makes the next getReadableDatabase call onUpgrade, which replaces the stored
     * file with the asset copy.
     */
    private static final int DATABASE_VERSION = 32;

    // The Android's default system path of your application database.
    static String dbPath;
    Context context;
    SQLiteDatabase database;

    public ParkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Ends with "/" because DATABASE_NAME is appended directly to it when the file is opened
        // and copied.
        dbPath = stripLastPathComponent(context.getDatabasePath(DATABASE_NAME).toString()) + "/";
    }

    /**
     * The filter is a squared, approximate distance in miles, so limit must be a squared distance:
     * 2500 means about 50 miles. The same expression orders results nearest first.
     */
    private String buildNearbyParksQuery(double latitude, double longitude, double limit) {
        return "select P._id, P.ParkCode, P.RegionID, P.ParkName, P.Designation, P.Street, P.City, P.State, P.Zip, G.Latitude, G.Longitude, G.MainVC, S.StateName, S.Abbr " +
                "from States as S, ParkGPS as G, Parks as P " +
                "where P.State = S.Abbr and ParkID = P._id and G.MainVC = 1 and "
                + " ((69.1 * (CAST(Latitude AS float) - " + latitude + ")) * (69.1 * (cast(Latitude as float) - " + latitude + "))) + "
                + "((53.0 * (cast(Longitude as float) - " + longitude + ")) * (53.0 * (cast(Longitude as float) - " + longitude + "))) < " + limit + " "
                + "group by P._id, P.ParkCode, P.RegionID, P.ParkName, P.Designation, P.Street, P.City, P.State, P.Zip, G.Latitude, G.Longitude, G.MainVC "
                + "order by ((69.1 * (CAST(Latitude AS float) - " + latitude + ")) * (69.1 * (cast(Latitude as float) - " + latitude + "))) + "
                + "((53.0 * (cast(Longitude as float) - " + longitude + ")) * (53.0 * (cast(Longitude as float) - " + longitude + ")))";
    }

    // Try to read all the records in the cursor
    private ArrayList<IndexedPlace> readParks(Cursor cursor, boolean saveDesc) {

        ArrayList<IndexedPlace> results = null;
        String name, desc = null;
        int pid, id;

        if (cursor.moveToFirst()) {
            results = new ArrayList<IndexedPlace>(5);
            do {
                float lat, lng;
                lat = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Latitude")));
                lng = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Longitude")));
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                pid = cursor.getInt(cursor.getColumnIndex("ParkID"));
                boolean main;
                main = (cursor.getInt(cursor.getColumnIndex("MainVC")) == 1);
                name = cursor.getString(cursor.getColumnIndex("Name"));
                if (saveDesc)
                    desc = cursor.getString(cursor.getColumnIndex("Description"));
                IndexedPlace p = new IndexedPlace(lat, lng, pid, main, name, desc, id, context);
                results.add(p);

            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return results;
    }

    public static void logDatabasePaths(Context context) {
        Log.i("ParkDataDBHelper", "OLD DB Path is: " + dbPath);
        Log.i("ParkDataDBHelper", "API Derived DB Path is: " + context.getDatabasePath(DATABASE_NAME).toString());
        Log.i("ParkDataDBHelper", "API Derived DB Path run through pathComponent is: " + stripLastPathComponent(context.getDatabasePath(DATABASE_NAME).toString()) + "/");
    }

    private String buildNearbyGpsQuery(double latitude, double longitude, double limit) {
        // NOTE: The distance formula is approximate.
        // The conversion to obtain actual distance in miles is: one-degree change in latitute = ~69 miles
        // one-degree change in longitude is ~53 miles.
        //		   May not be precice near the poles where the longitudes converge.
        // Now some db-specific parameters or behaviors:
        // ---- Data is stored as a character not a float, so have to tell the compiler to treat it as a float for arithmetic
        // ---- SQLite does not have a "power" function, so using the multiply trick.
        return "select * "
                + "from ParkGPS where MainVC = 1 and  ((69.1 * (CAST(Latitude AS float) - " + latitude + ")) * (69.1 * (cast(Latitude as float) - " + latitude + "))) + "
                + "((53.0 * (cast(Longitude as float) - " + longitude + ")) * (53.0 * (cast(Longitude as float) - " + longitude + "))) < " + limit;
    }

    /**
     * Strips the last path component from the supplied string. So /path/to/database.sql becomes /path/to
     *
     * @param path The path to an SQLite database
     * @return a string with the last path component stripped off
     */
    public static String stripLastPathComponent(String path) {
        // A path with no separator is returned unchanged.
        final int lastSlash = path.lastIndexOf(File.separator);
        if (lastSlash > -1) {
            return path.substring(0, lastSlash);
        } else {
            return path;
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean databaseExists() {
        // A read-only open that fails is taken to mean the file is absent. A successful open is
        // closed straight away, so no handle is left open.
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(dbPath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
            Log.i("ParkDataDBHelper", "Checking to see if DB exists");
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabaseFromAssets() throws IOException {
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DATABASE_NAME);

        // Path to the just created empty db
        String outFileName = dbPath + DATABASE_NAME;

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        Log.i("ParkDataDBHelper", "Copying Database to " + outFileName);
        // The file is copied in 1 KB chunks until read reports end of stream.
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } finally {
            // Close the streams, also when the copy fails
            myOutput.close();
            myInput.close();
        }
    }

    private void deleteDatabase() {
        // This deletes the file through the Context, so the name must match the one copied into
        // dbPath.
        context.deleteDatabase(DATABASE_NAME);
    }

    public Cursor getAllParksCursor() {
        openDatabase();
        String query = "SELECT S.StateName, S.Abbr, R.RegionName, R.RegionStates, P.* " +
                "from States as S, Regions as R, Parks as P " +
                "where P.State = S.Abbr and P.RegionID = R._id " +
                "order by P.ParkName";
        return database.rawQuery(query, null);
    }

    public Cursor getParksInRegion(int regionID) {
        openDatabase();
        String query = "SELECT S.StateName, S.Abbr, R.RegionName, R.RegionStates, P.* " +
                "from States as S, Regions as R, Parks as P " +
                "where P.State = S.Abbr and P.RegionID = R._id and P.RegionID = " + regionID + " " +
                "order by R.RegionName, S.StateName, P.ParkName";
        return database.rawQuery(query, null);
    }

    public Cursor getNearbyParksCursor(Location myLocation, double limit) {
        openDatabase();
        return database.rawQuery(buildNearbyParksQuery(myLocation.getLatitude(), myLocation.getLongitude(), limit), null);
    }

    public Cursor searchParksByName(String search) {
        openDatabase();
        String query = "SELECT S.StateName, S.Abbr, R.RegionName, R.RegionStates, P.* " +
                "from States as S, Regions as R, Parks as P " +
                "where P.State = S.Abbr and P.RegionID = R._id and P.ParkName like ? " +
                "order by P.ParkName";
        // The search is bound as a parameter and wrapped in % for a substring match, so an empty
        // search matches every park.
        return database.rawQuery(query, new String[]{"%" + search + "%"});
    }

    public ArrayList<IndexedPlace> getGpsForPark(int parkID, boolean saveDesc) {
        openDatabase();
        // The main visitor-center row sorts first, then the rest by coordinate text.
        String query = "select * from ParkGPS where ParkID=" + parkID + " order by MainVC DESC, Longitude, Latitude";
        Cursor cursor = database.rawQuery(query, null);
        return readParks(cursor, saveDesc);
    }

    public Cursor getDefaultPark() {
        openDatabase();
        // Row _id 0 of Parks serves as the default park.
        String query = "SELECT * FROM Parks WHERE _id = 0";
        return database.rawQuery(query, null);
    }

    public Cursor getParkDetails(int parkID) {
        openDatabase();
        String query = "SELECT R.RegionName, P.* from Regions as R, Parks as P where P._id = " + parkID + " and P.RegionID = R._id " + "order by P.ParkName";
        return database.rawQuery(query, null);
    }

    public Cursor getParksInState(String myState) {
        openDatabase();
        String query = "SELECT S.StateName, S.Abbr, R.RegionName, R.RegionStates, P.* from States as S, Regions as R, Parks as P where P.State = S.Abbr and P.RegionID = R._id and S.Abbr = ? order by S.StateName, P.ParkName";
        return database.rawQuery(query, new String[]{myState});
    }

    public ArrayList<ParkOverlayItem> getNearbyParkItems(Location myLocation, double limit) {
        Cursor cursor = getNearbyParksCursor(myLocation, limit);

        String name;
        int pid;
        ArrayList<ParkOverlayItem> results = null;

        // results stays null when the query returns no rows, so callers must check for null rather
        // than for an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            results = new ArrayList<ParkOverlayItem>(5);
            do {
                float lat, lng;
                lat = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Latitude")));
                lng = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Longitude")));
                pid = cursor.getInt(cursor.getColumnIndex("_id"));
                boolean main = (cursor.getInt(cursor.getColumnIndex("MainVC")) == 1);
                name = cursor.getString(cursor.getColumnIndex("ParkName"));

                ParkOverlayItem p = new ParkOverlayItem(lat, lng, pid, main, name, null, context);
                results.add(p);

            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return results;
    }

    public Cursor getFavoriteParks() {
        // Get list of favorites
        String favsList = ((PassportApplication) context).getVisitStore().getParksToVisitString();

        openDatabase();

        String query = "select S.StateName, S.Abbr, P.* " +
                "from States as S, Parks as P " +
                "where P.State = S.Abbr and P._id IN (" + favsList + ") " +
                "order by P.ParkName";

        return database.rawQuery(query, null);
    }

    /**
     * Builds HTML with one "year type description" line per stamp, joined by <br>. It returns
     * "N/A" when there are none, and closes the database only when rows were found.
     */
    public String getStampDescriptions(int parkID) {
        String ret = "";
        Cursor stampCursor;
        String Query = "SELECT StampYear, StampType, Description " +
                "from ParkStampset where ParkID = " + parkID + " " +
                "ORDER BY StampYear, StampType, Description";
        openDatabase();

        // Get the data and fill in the form
        stampCursor = database.rawQuery(Query, null);
        if (stampCursor != null && stampCursor.moveToFirst()) {
            do {
                ret += stampCursor.getString(stampCursor.getColumnIndex("StampYear")) + " ";
                ret += stampCursor.getString(stampCursor.getColumnIndex("StampType")) + " ";
                ret += stampCursor.getString(stampCursor.getColumnIndex("Description")) + "<br>";
            } while (stampCursor.moveToNext());
            database.close();
        } else
            ret = "N/A";
        stampCursor.close();
        return ret;
    }

    public ArrayList<IndexedPlace> getNearbyParks(Location myLocation, double limit) {
        openDatabase();
        String query = buildNearbyGpsQuery(myLocation.getLatitude(), myLocation.getLongitude(), limit);
        Cursor cursor = database.rawQuery(query, null);
        return readParks(cursor, true);
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        database = null;
        super.close();
    }

    /**
     * Get the list of park gps rows that are favorites - filters out rows that are not marked main for presentation
     *
     * @return The query data
     */
    public Cursor getFavoriteGpsRows() {
        // Get list of favorites
        String favsList = ((PassportApplication) context).getVisitStore().getVisitedParksString();

        openDatabase();

        // Select the main co-ordinates for each park
        String query = "select S.StateName, S.Abbr, G.ParkID, G.Latitude, G.Longitude, G.MainVC, G._id, P.* " +
                "from States as S, ParkGPS as G, Parks as P " +
                "where P.State = S.Abbr and P._id = G.ParkID and G.MainVC = 1 and P._id IN (" + favsList + ") " +
                "and G._id in (select min(G._id) " +
                "from States as S, ParkGPS as G, Parks as P " +
                "where P.State = S.Abbr and P._id = G.ParkID and G.MainVC = 1 and P._id IN (" + favsList + ") " +
                "group by P._id) " +
                " order by P.ParkName";

        return database.rawQuery(query, null);
    }

    public ArrayList<ParkOverlayItem> getFavoriteParkItems() {
        Cursor cursor = getFavoriteGpsRows();

        String name;
        int pid;
        ArrayList<ParkOverlayItem> results = null;

        if (cursor != null && cursor.moveToFirst()) {
            results = new ArrayList<ParkOverlayItem>(5);
            do {
                float lat, lng;
                lat = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Latitude")));
                lng = Float.parseFloat(cursor.getString(cursor.getColumnIndex("Longitude")));
                pid = cursor.getInt(cursor.getColumnIndex("_id"));
                boolean main = (cursor.getInt(cursor.getColumnIndex("MainVC")) == 1);
                name = cursor.getString(cursor.getColumnIndex("ParkName"));

                ParkOverlayItem p = new ParkOverlayItem(lat, lng, pid, main, name, null, context);
                results.add(p);

            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return results;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void ensureDatabase() {
        // getReadableDatabase first creates an empty file and its directory, so FileOutputStream
        // can then overwrite it. A copy failure is rethrown as an Error.
        boolean dbExist = databaseExists();
        if (!dbExist) {
            // By calling this method and empty database will be created into the default system path
            //of your application so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase();

            try {
                copyDatabaseFromAssets();

            } catch (IOException e) {
                throw new Error("Error copying database from apk");
            }
        }
    }

    public void openDatabase() {
        // Every query method comes through here and closes the previous handle, so a cursor from
        // an earlier call must be finished before the next query.
        if (database != null)
            database.close();
        // When the stored version differs from DATABASE_VERSION, this call runs onUpgrade before
        // returning.
        database = this.getReadableDatabase();
        Log.i("ParkDataDBHelper", "openDataBase path to DB is: " + database.getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("ParkDataDBHelper", "******ON DB UPGRADE CALLED: <" + oldVersion + "," + newVersion + ">");
        // Replace the database with the copy from the assets
        database = db;
        try {
            // The old file is deleted before the asset copy so the bundled database replaces it
            // entirely.
            deleteDatabase();
            copyDatabaseFromAssets();
        } catch (Exception e) {
            // Failing here keeps SQLiteOpenHelper from recording the new version.
            throw new Error("Error copying database from apk", e);
        }
        Log.i("ParkDataDBHelper", "******ON DB UPGRADE CALLED: <" + oldVersion + "," + newVersion + "> - Rows: 0");
    }

    public int forceUpgrade() {
        try {
            deleteDatabase();
            copyDatabaseFromAssets();
        } catch (Exception e) {
            throw new Error("Error copying database from apk", e);
        }
        Log.i("ParkDataDBHelper", "******FORCE DB UPGRADE CALLED. Upgrading to DB Version" + DATABASE_VERSION);
        // Returns the bundled version, reached only after the copy, so the caller can record which
        // version was installed.
        return DATABASE_VERSION;
    }
}
