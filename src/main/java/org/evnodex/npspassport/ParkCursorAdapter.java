package org.evnodex.npspassport;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * List adapter for park cursors that adds alphabet fast-scroll, optional per-state section
 * headers, and highlighting of selected parks.
 */
public class ParkCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
    private Context context;
    private boolean sortByState;
    private boolean showSectionHeaders;
    AlphabetIndexer sectionIndexer;
    /**
     * Holds one cached header decision per cursor row: 0 means not yet computed, 1 means show the
     * header, 2 means hide it. It is rebuilt whenever the cursor changes, because positions refer
     * to the new cursor.
     */
    private int[] sectionStates;

    public ParkCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean sortByState, boolean showSectionHeaders) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.sortByState = sortByState;
        this.showSectionHeaders = showSectionHeaders;
        if(showSectionHeaders){
            // Arrays initialize to 0. When we use this array to store information
            // 0 = needs calculation
            // 1 = use a header
            // 2 = don't use a header
            // If f the array is null, assume nothing has been determined yet
            this.sectionStates = c == null ? null : new int[c.getCount()];
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if(showSectionHeaders) {
            // If the array is null, assume nothing has been determined yet
            this.sectionStates = cursor == null ? null : new int[cursor.getCount()];
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        if (c != null) {
            if (this.sortByState)
                sectionIndexer = new AlphabetIndexer(c, c.getColumnIndex("StateName"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            else
                sectionIndexer = new AlphabetIndexer(c, c.getColumnIndex("ParkName"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if(showSectionHeaders) {
            // If the array is null, assume nothing has been determined yet
            this.sectionStates = c == null ? null : new int[c.getCount()];
        }
        // sectionStates is resized before super.swapCursor, which can trigger rebinding against
        // the new cursor.
        return super.swapCursor(c);
    }

    @Override
    public int getPositionForSection(int section) {
        // sectionIndexer is only assigned in swapCursor when it is given a non-null cursor.
        return sectionIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer.getSections();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // Highlight parks whose ids are in the selected set
        if (FindByActivity.visitedParkCodes != null) {
            int parkId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The selected ids are held as strings, so the int id is converted before the lookup.
            if (FindByActivity.visitedParkCodes.contains(Integer.toString(parkId))) {
                view.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        if(showSectionHeaders) {
            TextView sectionHeader = (TextView) view.findViewById(R.id.row_park_sectionHeader);
            int position = cursor.getPosition();
            String thisState = cursor.getString(cursor.getColumnIndex("StateName"));
            boolean showHeader = true;

            // Read the cached determination about whether to show a header
            switch (this.sectionStates[position]) {
                case 1:
                    // 1 - Show the header
                    showHeader = true;
                    break;
                case 2:
                    // 2 - Don't show the header
                    showHeader = false;
                    break;
                default:
                    // 0 - Determine if the header should be shown
                    boolean isFirstOfState = true; // Assume it is until we prove otherwise
                    // A header shows when this row's state differs from the previous row's. This
                    // relies on rows being grouped by state, and the first row always gets a
                    // header.
                    if (position != 0) {
                        // Get the previous record
                        cursor.moveToPosition(position - 1);
                        if (thisState.equals(cursor.getString(cursor.getColumnIndex("StateName")))) {
                            isFirstOfState = false;
                        }
                        // Jump back to where you belong
                        cursor.moveToPosition(position);
                    }
                    // Cache the determination
                    this.sectionStates[position] = isFirstOfState ? 1 : 2;

                    showHeader = isFirstOfState;
                    break;
            }


            if (showHeader) {
                sectionHeader.setText(thisState);
                sectionHeader.setVisibility(View.VISIBLE);
            } else {
                sectionHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setViewImage(ImageView v, String parkCode) {
        // Look up the asset separately from the adapter
        AssetManager am = context.getAssets();
        InputStream is = null;

        try {
            is = am.open("park_images/" + parkCode + "@2x.png");
        } catch (IOException e) {
        } // A missing image leaves the stream null

        v.setImageBitmap(BitmapFactory.decodeStream(is));
        try {
            if (is != null) is.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void setViewText(TextView v, String text) {
        String append = "";
        // During bindView the adapter cursor sits on the row being bound, so these reads match the
        // text being set.
        if (v.getId() == R.id.row_park_parkCityState) {
            Cursor cursor = getCursor();
            append = ", " + cursor.getString(cursor.getColumnIndex("StateName"));
        } else if (v.getId() == R.id.row_park_parkName) {
            Cursor cursor = getCursor();
            String designation = cursor.getString(cursor.getColumnIndex("Designation"));
            String abbreviation = FindByActivity.parkDesignationAbbreviations.get(designation);
            // An unknown designation adds an empty suffix, which leaves a trailing space.
            if (abbreviation == null) abbreviation = "";
            append = " " + abbreviation;
        }
        super.setViewText(v, text + append);
    }
}
