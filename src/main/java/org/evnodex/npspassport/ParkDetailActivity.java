/*
 * Shows one park's details by filling an HTML asset template with a row loaded asynchronously from
 * the park content provider and rendering it in a WebView, with a colored banner and two
 * action-bar items for visit state. The park id arrives as the "_id" extra in onCreate and is used
 * by the loader, the visit store and the stamp lookup. onResume reads visit and favorite state
 * from the visit store and invalidates the menu so onPrepareOptionsMenu redraws both items, while
 * onLoadFinished sets regionId, which colors the banner. Links tapped in the page go to the map
 * screen, a browser or the dialer, chosen by scheme.
 */
package org.evnodex.npspassport;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ParkDetailActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private WebView webView;
    private TextView visitedBanner;
    private int parkId;
    /**
     * Template text read once in onCreate and used as the starting text for each render in
     * onLoadFinished; stays null if the asset can't be read.
     */
    private String templateHtml;
    /**
     * True when the visit store holds at least one visit for this park; set by
     * refreshVisitedBanner and read by both menu items and by refreshFavoriteState.
     */
    private boolean isVisited = false;
    private int visitCount = 0;
    private boolean isFavorite = false;
    /**
     * Region of the loaded park, 0 until the loader delivers a row; selects the banner color.
     */
    private int regionId = 0;

    /**
     * Replaces every occurrence of placeholder with a gray button paragraph, or removes it when
     * link is empty, so a park without that page shows no button. Example: link "u" and title
     * "Events" give <p><a href="u" class="button gray">Events</a></p>.
     */
    private String replacePlaceholder(String source, String placeholder, String title, String link)
    {
        if (link.length() > 0) {
            return source.replace(placeholder, "<p><a href=\""+link+"\" class=\"button gray\">"+title+"</a></p>");
        } else {
            return source.replace(placeholder, "");
        }
    }

    /**
     * Hides and disables the favorite item once the park has a visit, so a visited park can't be
     * toggled; otherwise shows it with the icon matching isFavorite.
     */
    private void updateFavoriteItem(MenuItem item) {
        if (isVisited) {
            item.setVisible(false);
            item.setEnabled(false);
        } else {
            if (isFavorite) {
                item.setIcon(R.drawable.rating_important);
            } else {
                item.setIcon(R.drawable.rating_not_important);
            }
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

    /**
     * A visited park turns this item into an always-shown "My Visits" entry with text; for an
     * unvisited park only the icon is changed.
     */
    private void updateVisitItem(MenuItem item) {
        if (isVisited) {
            item.setIcon(R.drawable.collections_view_as_list);
            item.setTitle("My Visits");
            item.setTitleCondensed("My Visits");
            MenuItemCompat.setShowAsAction(item,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            item.setIcon(R.drawable.content_new);
        }
    }

    /**
     * Updates the store first, then flips the flag, then redraws the item, so the icon reflects
     * the new state; the toast says which way it went.
     */
    private void toggleFavorite(MenuItem item) {
        VisitDbHelper store = ((PassportApplication) getApplication()).getVisitStore();
        Context context = getApplicationContext();
        String msg = null;

        if (isFavorite) {
            store.removeParkToVisit(parkId);
            msg = getString(R.string.toast_remove_visit);
        } else {
            store.addParkToVisit(parkId);
            msg = getString(R.string.toast_add_visit);
        }

        isFavorite = !isFavorite;
        updateFavoriteItem(item);

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Recounts visits for parkId and derives isVisited from the count, showing the banner in the
     * region color when the count is above zero and removing it from layout (GONE) otherwise. Must
     * run before refreshFavoriteState, which reads isVisited.
     */
    private void refreshVisitedBanner() {
        PassportApplication app = (PassportApplication) getApplication();
        VisitDbHelper store = app.getVisitStore();
        visitCount = store.countVisitsForPark(parkId);
        isVisited = visitCount > 0;

        if (isVisited) {
            visitedBanner.setBackgroundColor(bannerColor());
            visitedBanner.setVisibility(View.VISIBLE);
            visitedBanner.invalidate();
        } else {
            visitedBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Maps regionId 1 through 9 to fixed channel values; any other value, including the initial 0
     * before the loader finishes, keeps 255 for each channel and yields white.
     */
    private int bannerColor() {
        // Determine Banner Color
        int red = 255;
        int green = 255;
        int blue = 255;

        switch (regionId) {
            case 1:
                red = 0x80;
                green = 0xb1;
                blue = 0xd3;
                break;
            case 2:
                red = 0xff;
                green = 0x99;
                blue = 0x00;
                break;
            case 3:
                red = 0xff;
                green = 0x00;
                blue = 0x00;
                break;
            case 4:
                red = 0xe4;
                green = 0x93;
                blue = 0x3e;
                break;
            case 5:
                red = 0x02;
                green = 0x90;
                blue = 0xbf;
                break;
            case 6:
                red = 0xfa;
                green = 0xc8;
                blue = 0x00;
                break;
            case 7:
                red = 0xc6;
                green = 0x49;
                blue = 0xa2;
                break;
            case 8:
                red = 0xb1;
                green = 0xa1;
                blue = 0xaa;
                break;
            case 9:
                red = 0x00;
                green = 0x88;
                blue = 0x37;
                break;
        }

        return Color.rgb(red, green, blue);
    }

    /**
     * A visited park is never reported as favorite, even if the store still lists it, matching
     * updateFavoriteItem hiding the item for visited parks.
     */
    private void refreshFavoriteState() {
        PassportApplication app = (PassportApplication) getApplication();
        VisitDbHelper store = app.getVisitStore();
        isFavorite = !isVisited && store.isParkToVisit(parkId);
    }

    /**
     * readLine strips line terminators, so the template's lines are joined with nothing between
     * them; the reader chain is closed in finally even when a read fails.
     */
    private String loadTemplate() throws IOException {
        InputStream input = getAssets().open("template.html");
        InputStreamReader reader = new InputStreamReader(input, "UTF-8");
        BufferedReader bufReader = new BufferedReader(reader);

        StringBuilder builder = new StringBuilder();
        String line = null;

        try {
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            bufReader.close();
        }

        return builder.toString();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_detail);
        AppUtils.configureActionBar(this, true);

        Bundle extras = getIntent().getExtras();
        // Without extras the id is -1; extras that lack "_id" give getInt's default of 0.
        parkId = (extras != null ? extras.getInt("_id") : -1);

        webView = (WebView) findViewById(R.id.parkDetailWebView);
        visitedBanner = (TextView) findViewById(R.id.visitedBanner);

        // An IOException is swallowed here, leaving templateHtml null.
        try {
            templateHtml = loadTemplate();
        } catch (IOException ex) {
            // TODO: Does the template really need to be cached as an instance variable?
        }

        // Run the SQLite query to bind data in the WebView using HTML.
        getSupportLoaderManager().initLoader(1, null, this); // Asynchronous Query

        // Register a custom WebViewClient to intercept external links
        // and handle them explicitly by launching a new activity:
        WebViewClient client = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // TODO: Why override this method at all?
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The scheme is the text before the first colon; a URL with no colon yields the
                // whole URL, which matches no branch.
                String scheme = url.split(":")[0];

                // map: links open the cancellation map for this park instead of loading in the
                // page.
                if (scheme.equals("map")) {
                    Intent intent = new Intent(ParkDetailActivity.this, CancellationLocationMapActivity.class);
                    intent.putExtra("_id", parkId);
                    startActivity(intent);
                } else if (scheme.equals("http") || (scheme.equals("https"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (scheme.equals("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // Returning false lets the WebView load any other scheme itself; the handled
                    // branches return true so the WebView does not also navigate.
                    return false;
                }

                return true;
            }
        };

        webView.setWebViewClient(client);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_park_detail, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Respond to the up button action bar
                finish();
                break;
            case R.id.menu_favorite:
                toggleFavorite(item);
                break;
            case R.id.menu_add_visit:
                // One item both adds a first visit for an unvisited park and lists existing visits
                // for a visited one, matching the icon and title set in updateVisitItem.
                if (isVisited) {
                    Intent i = new Intent(this, VisitListActivity.class);
                    i.putExtra("VisitParkID", parkId);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, AddEditVisitActivity.class);
                    i.putExtra("VisitParkID", parkId);
                    i.putExtra("FirstParkVisit", true);
                    startActivity(i);
                }
                break;
        }

        // Returns true even for ids not matched above, so every selection counts as handled here.
        return true;
    }

    /**
     * Runs again on each menu invalidation, which onResume requests, so both items reflect state
     * just read from the store.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favItem = menu.findItem(R.id.menu_favorite);
        MenuItem visitItem = menu.findItem(R.id.menu_add_visit);

        updateFavoriteItem(favItem);
        updateVisitItem(visitItem);

        return true;
    }

    @Override
    public void onResume() {
        // Reread on every resume so visits or favorites changed in other screens show when
        // returning here.
        refreshVisitedBanner();
        refreshFavoriteState();
        // Forces onPrepareOptionsMenu to run again with the refreshed flags.
        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(this); // TODO: Is this necessary?
        super.onResume();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single-park URI formed by appending parkId to the provider's content URI.
        Uri uri = Uri.withAppendedPath(ParkDataContentProvider.CONTENT_URI, Long.toString(parkId));
        return new android.support.v4.content.CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        // Bind cursor data to the template and display using the web view:
        String htmlWithData = templateHtml;

        // Every row is walked, but String.replace swaps all occurrences, so the first row fills
        // every placeholder and later rows only overwrite regionId.
        if (cursor.moveToFirst()) { // SQL Query
            do {
                // Set the RegionID used to display the banner
                regionId = cursor.getInt(cursor.getColumnIndex("RegionID"));

                String imagename = cursor.getString(cursor.getColumnIndex("ParkCode")) + "_main@2x.png";

                htmlWithData = htmlWithData.replace("{IMAGE}", "file:///android_asset/park_images/" + imagename)
                        .replace("{PARKNAME}", cursor.getString(cursor.getColumnIndex("ParkName")))
                        .replace("{DESIGNATION}", cursor.getString(cursor.getColumnIndex("Designation")))
                        .replace("{ADDRESS}",
                                cursor.getString(cursor.getColumnIndex("Street")) + "<br>" +
                                        cursor.getString(cursor.getColumnIndex("City")) + ", " +
                                        cursor.getString(cursor.getColumnIndex("State")) + ", " +
                                        cursor.getString(cursor.getColumnIndex("ZIP")))
                        .replace("{PHONE}", cursor.getString(cursor.getColumnIndex("Phone")))
                        .replace("{PASSPORTREGION}", cursor.getString(cursor.getColumnIndex("RegionName")))
                        .replace("{DESCRIPTION}", cursor.getString(cursor.getColumnIndex("Description")))
                        .replace("{WEB}", cursor.getString(cursor.getColumnIndex("WebAddress")));

                // Optional pages become buttons only when their column holds a link; empty columns
                // remove the placeholder.
                htmlWithData = replacePlaceholder(htmlWithData, "{PARKSTORE}", "Park Store",
                        cursor.getString(cursor.getColumnIndex("EparksSearch")));
                htmlWithData = replacePlaceholder(htmlWithData, "{JRRANGER}", "Junior Ranger",
                        cursor.getString(cursor.getColumnIndex("NPSKidsPage")));
                htmlWithData = replacePlaceholder(htmlWithData, "{FEE}", "Entrance Fee",
                        cursor.getString(cursor.getColumnIndex("NPSFeesPage")));
                htmlWithData = replacePlaceholder(htmlWithData, "{DIRECTIONS}", "Directions",
                        cursor.getString(cursor.getColumnIndex("NPSdirections")));
                htmlWithData = replacePlaceholder(htmlWithData, "{EVENTS}", "Events",
                        cursor.getString(cursor.getColumnIndex("NPSevents")));
                htmlWithData = replacePlaceholder(htmlWithData, "{HOURS}", "Operating Hours",
                        cursor.getString(cursor.getColumnIndex("NPSspecial")));

            } while (cursor.moveToNext());
        }

        PassportApplication app = (PassportApplication) getApplication();
        ParkDatabaseHelper repo = app.getParkRepository();
        // Stamp text comes from the park repository, not the cursor, and is filled in even when
        // the cursor has no rows.
        String stamps = repo.getStampDescriptions(parkId);
        htmlWithData = htmlWithData.replace("{STAMPYEAR}", stamps);
        webView.loadDataWithBaseURL("file:///", htmlWithData, null, "UTF-8", null);

        // Recolored here because regionId is only known after the load; onResume may already have
        // shown the banner in the default white.
        visitedBanner.setBackgroundColor(bannerColor());
        visitedBanner.invalidate();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        // Required override
    }
}
