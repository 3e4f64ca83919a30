/*
 * Robolectric tests of finding parks: the home screen's search spinner and buttons lead to the
 * park list screen, whose rows lead to a park's page, and the park content provider answers the
 * list's queries directly. Tests fill the visit store through the application, open each screen
 * with the intent the previous one started, and wait with TestSupport.waitFor for lists and
 * dialogs that appear after background loading. A park's page is checked through the HTML
 * TestSupport.parkPageHtml returns, its visited banner, its star menu item and how its web view
 * client handles each kind of link.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class FindParksTest {

    private PassportApplication app;
    private VisitDbHelper store;

    @Before
    public void setUp() {
        app = (PassportApplication) RuntimeEnvironment.getApplication();
        store = app.getVisitStore();
        // Static fields keep their values from one test to the next, so the cached visited codes,
        // the last location and the search radius are reset to make every test start alike.
        FindByActivity.visitedParkCodes = null;
        TabActivityMapList.lastLocation = null;
        TabActivityMapList.searchRadius = 2500;
    }

    /** Picks an item of the home spinner, which then resets itself for the next pick. */
    private static MainActivity pickFromHomeSpinner(int position) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = (Spinner) home.findViewById(R.id.searchSpinner);
        // The spinner's listener runs when the main looper idles; 100 ms lets it start the search
        // and set the selection back to 0, which the assert then checks.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, spinner.getSelectedItemPosition());
        return home;
    }

    private static ListView loadedList(Activity screen, int count) {
        ListView list = (ListView) screen.findViewById(R.id.parkList);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static String rowText(ListView list, int position, int viewId) {
        // Builds a fresh row view from the adapter, so a row can be read without the list laying
        // it out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static String name(ListView list, int position) {
        return rowText(list, position, R.id.row_park_parkName);
    }

    private static int rowColor(ListView list, int position) {
        // Rows show their visited state as a plain color background, so the drawable can be cast
        // to ColorDrawable.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    private static FindByActivity open(Intent intent) {
        return Robolectric.buildActivity(FindByActivity.class, intent).setup().get();
    }

    private ParkDetailActivity parkPage(int id) {
        return parkPage(new Intent(app, ParkDetailActivity.class).putExtra("_id", id));
    }

    private static ParkDetailActivity parkPage(Intent intent) {
        ParkDetailActivity page = TestSupport.open(ParkDetailActivity.class, intent);
        TestSupport.parkPageHtml(page);
        return page;
    }

    private static boolean starShown(ParkDetailActivity page) {
        RoboMenu menu = new RoboMenu(page);
        // The star's visibility is read after both menu callbacks, in the order the platform calls
        // them before showing a menu.
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_favorite).isVisible();
    }

    @Test
    public void findByNameListsAllParksMarksVisitedAndFiltersByName() {
        // Visiting park 14, Arches, makes its row light blue in the full list, while the unvisited
        // Acadia row stays white.
        store.addVisit(14, new GregorianCalendar(), "Arches", "");
        // Spinner item 1 starts the name search directly, with no dialog in between.
        MainActivity home = pickFromHomeSpinner(1);
        FindByActivity screen = open(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.find_by_name), screen.getTitle().toString());

        // The name search lists all 22 parks in name order.
        ListView list = loadedList(screen, 22);
        assertEquals("Acadia National Park NP", name(list, 0));
        assertEquals("Arches National Park NP", name(list, 1));
        assertEquals("Moab, Utah", rowText(list, 1, R.id.row_park_parkCityState));
        assertEquals(app.getResources().getColor(R.color.light_blue), rowColor(list, 1));
        assertEquals(app.getResources().getColor(R.color.white), rowColor(list, 0));

        EditText filter = (EditText) screen.findViewById(R.id.listFilter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The lowercase text also matches Canyonlands, so the filter ignores case; three names
        // contain canyon.
        filter.setText("canyon"); // names containing it
        loadedList(screen, 3);
        assertEquals("Bryce Canyon National Park NP", name(list, 0));
        assertEquals("Canyonlands National Park NP", name(list, 1));
        assertEquals("Grand Canyon National Park NP", name(list, 2));
    }

    @Test
    public void findByStateDialogListsThatStatesParks() {
        MainActivity home = pickFromHomeSpinner(2);
        // The state dialog lists states in the order of us_states_array, so Utah's index there is
        // the item to click.
        int utah = Arrays.asList(app.getResources().getStringArray(R.array.us_states_array)).indexOf("Utah");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(utah);
        FindByActivity screen = open(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.find_by_state), screen.getTitle().toString());
        ListView list = loadedList(screen, 5);
        for (int i = 0; i < 5; i++) {
            // All five rows are in Utah, and a state search hides the name filter.
            assertTrue(rowText(list, i, R.id.row_park_parkCityState).endsWith(", Utah"));
        }
        assertEquals(View.GONE, screen.findViewById(R.id.listFilter).getVisibility());
    }

    @Test
    public void findByRegionDialogListsRegionWithHeaderAtEachState() {
        MainActivity home = pickFromHomeSpinner(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // National Capital
        FindByActivity screen = open(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.find_by_region), screen.getTitle().toString());
        ListView list = loadedList(screen, 5);
        // A row's section header is shown only where the state differs from the row before: the
        // first row opens District of Columbia and row 4 starts Virginia, the three rows between
        // have none.
        String[] headers = new String[5];
        for (int i = 0; i < 5; i++) {
            View header = list.getAdapter().getView(i, null, list).findViewById(R.id.row_park_sectionHeader);
            headers[i] = header.getVisibility() == View.VISIBLE ? rowText(list, i, R.id.row_park_sectionHeader) : "";
        }
        assertEquals("[District of Columbia, , , , Virginia]", Arrays.toString(headers));
        assertEquals("Arlington House, The Robert E. Lee Memorial NMEM", name(list, 4));
    }

    @Test
    public void tappingParkOpensItsPageWithVisitBannerAndLinks() {
        store.addVisit(14, new GregorianCalendar(), "Arches", "");
        FindByActivity screen = open(new Intent(app, FindByActivity.class));
        ListView list = loadedList(screen, 22);
        // Clicking with the row's adapter id starts ParkDetailActivity for that park.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParkDetailActivity.class.getName(), intent.getComponent().getClassName());

        ParkDetailActivity page = parkPage(intent);
        String html = TestSupport.parkPageHtml(page);
        // The page's HTML carries the park's name, address, region, stamp line and main image.
        assertTrue(html.contains("<h1>Arches National Park</h1>"));
        assertTrue(html.contains("North Highway 191<br>Moab, UT, 84532"));
        assertTrue(html.contains("<p>Rocky Mountain</p>"));
        assertTrue(html.contains("2011 Regional Arches National Park<br>"));
        assertTrue(html.contains("park_images/arch_main@2x.png"));
        TextView banner = (TextView) page.findViewById(R.id.visitedBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is shown because Arches was visited above; its color is read from its
        // ColorDrawable background.
        assertEquals(Color.rgb(0xc6, 0x49, 0xa2), ((ColorDrawable) banner.getBackground()).getColor());

        WebView web = (WebView) page.findViewById(R.id.parkDetailWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // map:cancellation is taken over by the app: shouldOverrideUrlLoading returns true and
        // starts the cancellation map screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "map:cancellation"));
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(CancellationLocationMapActivity.class.getName(), map.getComponent().getClassName());
        Activity mapScreen = Robolectric.buildActivity(CancellationLocationMapActivity.class, map).setup().get();
        // getLatitudeE6 is in millionths of a degree, so dividing by 1e6 gives degrees, compared
        // within 0.001.
        assertEquals(38.6166, ((MapView) mapScreen.findViewById(R.id.cancellation_locations_mapview))
                .getMapCenter().getLatitudeE6() / 1e6, 0.001);
        // Web and tel links are taken over too, becoming ACTION_VIEW and ACTION_DIAL intents with
        // the link kept as their data.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.nps.gov/arch/index.htm"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.nps.gov/arch/index.htm", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:(435) 719-2299"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void parkPageWithoutStampsOrVisitsShowsNaNoBannerAndOnlyGivenLinks() {
        ParkDetailActivity page = parkPage(15); // Canyonlands: no stamps, no store or fee page
        String html = TestSupport.parkPageHtml(page);
        assertTrue(html.contains("<p>N/A</p>"));
        assertFalse(html.contains("Park Store"));
        assertFalse(html.contains("Entrance Fee"));
        assertTrue(html.contains("beajuniorranger.htm\" class=\"button gray\">Junior Ranger</a>"));
        // No brace-wrapped uppercase token is left in the page, so every template field was filled
        // or removed.
        assertFalse(html.matches("(?s).*\\{[A-Z]+\\}.*"));
        assertEquals(View.GONE, page.findViewById(R.id.visitedBanner).getVisibility());
        WebView web = (WebView) page.findViewById(R.id.parkDetailWebView);
        // Asset URLs stay inside the web view: false is returned and no activity starts.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/x"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void starAddsParkToVisitListThatHomeCountsOpensAndEmptiesWithDialog() {
        ParkDetailActivity page = parkPage(8);
        // Tapping the star on a park not yet listed adds it to the to-visit list and shows the add
        // toast.
        shadowOf(page).clickMenuItem(R.id.menu_favorite);
        assertEquals(app.getString(R.string.toast_add_visit), ShadowToast.getTextOfLatestToast());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = (TextView) home.findViewById(R.id.parksToVisitButton);
        // Home shows the size of the to-visit list on its button.
        assertEquals("Parks To Visit (1)", button.getText().toString());
        button.performClick();
        ActivityController<FindByActivity> toVisit =
                Robolectric.buildActivity(FindByActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.find_by_parksToVisit), toVisit.get().getTitle().toString());
        ListView list = loadedList(toVisit.get(), 1);
        assertEquals("Acadia National Park NP", name(list, 0));

        // Opening the park from that list and tapping its star again removes it.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        page = parkPage(shadowOf(toVisit.get()).getNextStartedActivity());
        shadowOf(page).clickMenuItem(R.id.menu_favorite);
        assertEquals(app.getString(R.string.toast_remove_visit), ShadowToast.getTextOfLatestToast());
        toVisit.pause().resume(); // back to the list, which reloads
        // The reloaded list is empty, so the screen shows the zero-results dialog, whose message
        // gets the to-visit hint appended.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_zero_results_returned_message)
                + app.getString(R.string.alert_zero_results_returned_message_visit),
                shadowOf(dialog).getMessage().toString());
        // The negative button closes the list screen along with the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toVisit.get().isFinishing());
    }

    @Test
    public void visitedParkHasNoStarAndEmptySearchDialogHasNoListHint() {
        store.addParkToVisit(14);
        // Park 14 on the to-visit list only shows the star; once it is visited the star is hidden.
        assertTrue(starShown(parkPage(14)));
        store.addVisit(14, new GregorianCalendar(), "Arches", "");
        assertFalse(starShown(parkPage(14)));

        // No park matches State AL, so the dialog shows only the base message, without the
        // to-visit hint.
        open(new Intent(app, FindByActivity.class).putExtra("State", "AL"));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.alert_zero_results_returned_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void nearbyListReloadsThroughProviderWhenDistanceChanges() {
        Location moab = new Location("");
        moab.setLatitude(38.60);
        moab.setLongitude(-109.60);
        TabActivityMapList.lastLocation = moab;
        FindByActivity screen = open(new Intent(app, FindByActivity.class)
                .putExtra("GPS", moab).putExtra("showActionBar", false));
        // Within radius 2500 of that point two parks are found, Arches first.
        ListView list = loadedList(screen, 2);
        assertEquals("Arches National Park NP", name(list, 0));

        // Raising searchRadius and sending LocalNotificationGPSDistanceChanged makes the open list
        // reload, now with six parks.
        TabActivityMapList.searchRadius = 62500;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("LocalNotificationGPSDistanceChanged"));
        loadedList(screen, 6);
    }

    private Cursor query(String... projection) {
        // The projection carries the query kind first and, for GPS, the latitude and longitude
        // after it.
        return app.getContentResolver().query(ParkDataContentProvider.CONTENT_URI, projection, null, null, null);
    }

    @Test
    public void providerListsEachParkOnceReadsCommaDecimalsAndRefusesUnknownUri() {
        store.addParkToVisit(8);
        store.addParkToVisit(13);
        store.addParkToVisit(13);
        store.addVisit(19, new GregorianCalendar(), "Old Faithful", "");
        store.addVisit(19, new GregorianCalendar(), "Again", "");

        assertEquals(2, query("GPS", "38,6", "-109,6").getCount()); // a comma decimal separator
        // GPS without coordinates gives a null cursor instead of an exception.
        assertNull(query("GPS", null, null));
        // Adding park 13 twice still lists it once, so ToVisit returns two rows, for parks 8 and
        // 13.
        assertEquals(2, query("ToVisit", null, null).getCount());

        // Two visits to park 19 still give one Visited row, named Yellowstone.
        Cursor visited = query("Visited", null, null);
        assertEquals(1, visited.getCount());
        visited.moveToFirst();
        assertEquals("Yellowstone National Park", visited.getString(visited.getColumnIndex("ParkName")));

        // A path the provider does not know is refused with IllegalArgumentException instead of an
        // empty result.
        try {
            app.getContentResolver().query(Uri.parse("content://org.evnodex.npspassport.ParkDataContentProvider/visits"),
                    null, null, null, null);
            fail("unknown URI answered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
