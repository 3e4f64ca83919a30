/*
 * Lists the visits of one park, using a cursor that VisitListLoader builds for the parkId passed
 * as the VisitParkID extra. Each row binds the Title, VisitDate and VisitDescription columns.
 * Tapping a row opens the visit's detail screen and a long press opens its edit screen; both pass
 * the row id as VisitID. The menu starts adding a visit to the same park. The loader is restarted
 * in onCreate and again on each onResume, so the list shows changes made on those screens, and
 * onLoadFinished swaps the new cursor into the adapter.
 */
package org.evnodex.npspassport;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class VisitListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private VisitCursorAdapter adapter;
    private Cursor cursor;
    private ListView listView;
    /**
     * Stays -1 when the intent has no extras. If there are extras but no VisitParkID key, getInt
     * yields 0.
     */
    private int parkId = -1;

    /**
     * Hands the visit store and the current parkId to VisitListLoader.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        VisitDbHelper visitDB = ((PassportApplication) getApplication()).getVisitStore();
        return new VisitListLoader(this, visitDB, this.parkId);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the current rows on screen, although the field is still
        // overwritten.
        if (cursor != null) {
            adapter.swapCursor(cursor);
        }
        this.cursor = cursor;
    }

    /**
     * Replaces the raw long from the VisitDate column with a formatted date string.
     */
    private class VisitCursorAdapter extends SimpleCursorAdapter {


        public VisitCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        @Override
        public void setViewText(TextView textView, String value) {

            if (textView.getId() == R.id.row_park_visitDate) {
                // The adapter's cursor is already positioned on the row being bound, because
                // bindView calls setViewText while it binds that row.
                Cursor cursor = getCursor();
                int columnIndex = cursor.getColumnIndex("VisitDate");
                long dateTime = cursor.getLong(columnIndex);
                value = Visit.formatDate(dateTime);
            }
            super.setViewText(textView, value);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_list);

        AppUtils.configureActionBar(this, true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            parkId = extras.getInt("VisitParkID");
        }

        // fromColumns and layoutIds pair up by index. The second column feeds row_park_visitDate,
        // which setViewText reformats.
        String[] fromColumns = {"Title", "VisitDate", "VisitDescription"};
        int[] layoutIds = {R.id.row_park_visitName, R.id.row_park_visitDate, R.id.row_park_visitDescription};

        // The adapter starts with no cursor, so the list is empty until onLoadFinished supplies
        // rows.
        adapter = new VisitCursorAdapter(this.getApplicationContext(), R.layout.row_visit, null, fromColumns, layoutIds, 0);
        ListView listView = (ListView) findViewById(R.id.visitList);
        listView.setAdapter(adapter);
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(VisitListActivity.this, VisitDetailActivity.class);
                // id is the row's _id value, which CursorAdapter reports as the item id.
                intent.putExtra("VisitID", id);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(VisitListActivity.this, AddEditVisitActivity.class);
            intent.putExtra("VisitID", id);
            intent.putExtra("EditVisit", true);
            startActivity(intent);
                return true;
            }
        });
        this.listView = listView;

        // restartLoader drops any earlier loader with id 1, so a fresh query runs instead of
        // reusing a kept result.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_visit_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menu_add_visit_list_view:
                Intent intent = new Intent(this, AddEditVisitActivity.class);
                intent.putExtra("VisitParkID", parkId);
                startActivity(intent);
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, including right after onCreate. This makes visits
        // added or edited elsewhere appear.
        getSupportLoaderManager().restartLoader(1, null, this);
        super.onResume();
    }

}
