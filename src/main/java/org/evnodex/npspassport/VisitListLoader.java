package org.evnodex.npspassport;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * The loader of one park's visits for VisitListActivity: reads them from the visit store off the
 * main thread and delivers the cursor.
 */
public class VisitListLoader extends AsyncTaskLoader<Cursor> {
    private VisitDbHelper visitDB;
    private int parkId;

    public VisitListLoader(Context context, VisitDbHelper visitDB, int parkId) {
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
