package android.support.v4.b;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import org.evnodex.npspassport.VisitDbHelper;

/**
 * The loader of one park's visits for VisitListActivity: reads them from the visit store off the
 * main thread and delivers the cursor.
 */
public class q extends AsyncTaskLoader<Cursor> {
    private VisitDbHelper visitDB;
    private int parkId;

    public q(Context context, VisitDbHelper visitDB, int parkId) {
        super(context);
        this.visitDB = visitDB;
        this.parkId = parkId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = visitDB.getVisitsByPark(parkId);
        // Fills the cursor window here, off the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
