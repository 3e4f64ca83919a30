/*
 * Opens each screen from the intent the screen before it started, beginning from a home button
 * click. Tab contents are built from each tab's own intent, because Robolectric's TabHost does not
 * start them. Locations are fed through the shadow LocationManager by fix, which also runs the
 * main looper. Lists and maps load on background threads, so most assertions first wait with
 * TestSupport.waitFor. setUp clears the static last location and the shared broadcast manager, so
 * one test's fix or receivers cannot leak into the next.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

/** The nearby and visited tabs, the park map's bubble and the cancellation map. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * The application's shadowed location service; tests switch providers and simulate fixes
     * through it.
     */
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        // lastLocation is static and outlives each activity, so a fix from an earlier test would
        // otherwise fill the nearby list before this test sends its own.
        TabActivityMapList.lastLocation = null;
        // The support library keeps one LocalBroadcastManager, with the receivers of earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static, so access must be opened, and null is passed as the
        // target object when clearing it.
        instance.setAccessible(true);
        instance.set(null, null);
        locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void nearbyListsParksNearestFirstAndMapsThemAroundTheUser() {
        TabActivityMapList tabs = TestSupport.open(TabActivityMapList.class, fromHome(R.id.nearbyBPSButton));
        // Before any fix arrives, the tab screen is expected to show a progress dialog; it must
        // close once the list fills.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        FindByActivity list = TestSupport.open(FindByActivity.class, tab(tabs, "List"));
        ParkLocationMapActivity map = TestSupport.open(ParkLocationMapActivity.class, tab(tabs, "Map"));

        // 38.96, -77.05 is sent as a GPS fix; the list and the map both react to it.
        fix(38.96, -77.05);
        TestSupport.waitFor(() -> ids(list).length > 0);
        // Ids are in nearest-first order, not in id order, which shows the list is sorted by
        // distance from the fix.
        assertArrayEquals(new long[] {4, 1, 0, 2, 3}, ids(list));
        assertFalse(progress.isShowing());
        MapView mapView = mapView(map);
        assertEquals(5, markers(mapView).size());
        // The map centres on the user: 38.96 and -77.05 degrees become the microdegree GeoPoint
        // 38960000, -77050000.
        assertEquals(new GeoPoint(38960000, -77050000), mapView.getMapCenter());
    }

    @Test
    public void distanceItemsReloadBothTabsAndRefreshAsksForANewFix() {
        TabActivityMapList tabs = TestSupport.open(TabActivityMapList.class, fromHome(R.id.nearbyBPSButton));
        FindByActivity list = TestSupport.open(FindByActivity.class, tab(tabs, "List"));
        ParkLocationMapActivity map = TestSupport.open(ParkLocationMapActivity.class, tab(tabs, "Map"));
        fix(38.96, -77.05);
        TestSupport.waitFor(() -> ids(list).length == 5);

        // Each pair holds a distance menu item id and the park count expected for that radius,
        // from widest to narrowest: 9, then 7, then 5.
        int[][] radii = {{R.id.twohundredfiftymiles, 9}, {R.id.onehundredmiles, 7}, {R.id.fiftymiles, 5}};
        for (int[] radius : radii) {
            // One menu call on the tab screen must reload both tabs, so the list count and the
            // marker count are checked against the same number.
            tabs.onOptionsItemSelected(new RoboMenuItem(radius[0]));
            TestSupport.waitFor(() -> ids(list).length == radius[1]);
            assertEquals(radius[1], markers(mapView(map)).size());
        }

        // Refresh only asks for a new fix, so the list changes after the following simulated
        // location, not at once.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.refreshDistance));
        // A second fix far from the first leaves exactly two parks in range, and the map recentres
        // on it: 38.6 and -109.6 degrees become 38600000 and -109600000.
        fix(38.6, -109.6);
        TestSupport.waitFor(() -> ids(list).length == 2);
        assertArrayEquals(new long[] {14, 15}, ids(list));
        assertEquals(new GeoPoint(38600000, -109600000), mapView(map).getMapCenter());
    }

    @Test
    public void withLocationOffAnAlertSaysSoAndClosesTheScreen() {
        // Both GPS and network providers are turned off, so the screen has no way to get a
        // location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TabActivityMapList tabs = TestSupport.open(TabActivityMapList.class, fromHome(R.id.nearbyBPSButton));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.location_services_alert_message),
                shadowOf(alert).getMessage().toString());
        // No GPS updates may be requested while location is off.
        assertTrue(shadowOf(locations).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler posts its work, so the looper must run before the screen is seen
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void parksVisitedListsAndMapsTheVisitedParks() {
        // Stores visits to parks 14, 8 and 13, in that order.
        visit(14, 8, 13);
        TabActivityMapList tabs = TestSupport.open(TabActivityMapList.class, fromHome(R.id.parksVisitedButton));
        // The same tab activity serves both home buttons; the title tells which mode it was opened
        // in.
        assertEquals("Parks Visited", tabs.getTitle().toString());
        FindByActivity list = TestSupport.open(FindByActivity.class, tab(tabs, "List"));
        ParkLocationMapActivity map = TestSupport.open(ParkLocationMapActivity.class, tab(tabs, "Map"));

        // The visited list needs no fix, so waiting for any rows is enough.
        TestSupport.waitFor(() -> ids(list).length > 0);
        // The rows come out as 8, 14, 13, which differs from the order the visits were stored in.
        assertArrayEquals(new long[] {8, 14, 13}, ids(list));
        ItemizedOverlay<?> markers = markers(mapView(map));
        assertEquals(3, markers.size());
        // With no user location, the map centres on the markers' own centre.
        assertEquals(markers.getCenter(), mapView(map).getMapCenter());
    }

    @Test
    public void tappingAMarkerShowsItsBubbleWhichOpensTheParkAndClosesOnTap() {
        visit(14, 15);
        TabActivityMapList tabs = TestSupport.open(TabActivityMapList.class, fromHome(R.id.parksVisitedButton));
        ParkLocationMapActivity map = TestSupport.open(ParkLocationMapActivity.class, tab(tabs, "Map"));
        MapView mapView = mapView(map);
        // Index 1 of the overlay holds the second stored visit, park 15, whose title is checked
        // next.
        OverlayItem canyonlands = markers(mapView).getItem(1);
        assertEquals("Canyonlands National Park", canyonlands.getTitle());
        // Draws a frame first, so the map has a laid-out projection to turn the marker's point
        // into pixels.
        frame(mapView);

        tap(mapView, canyonlands.getPoint());
        // Tapping a marker adds its bubble as the map's only child view.
        assertEquals(1, mapView.getChildCount());
        View bubble = mapView.getChildAt(0);
        assertEquals(canyonlands.getTitle(),
                ((TextView) bubble.findViewById(R.id.bubble_parkName)).getText().toString());
        // At the starting zoom the bubble's bottom centre lies on the marker's projected point.
        assertBubbleAbove(mapView, bubble, canyonlands.getPoint(), 0);
        // After zooming out three levels the bubble is expected to sit half its own height higher
        // than the point.
        mapView.getController().setZoom(mapView.getZoomLevel() - 3);
        assertBubbleAbove(mapView, bubble, canyonlands.getPoint(), bubble.getHeight() / 2);

        bubble.findViewById(R.id.bubble_button_parkDetail).performClick();
        // The park page's Detail button starts the park page for this marker; its HTML is loaded
        // to prove the right park was opened.
        assertTrue(TestSupport.parkPageHtml(TestSupport.open(ParkDetailActivity.class, shadowOf(map).getNextStartedActivity()))
                .contains("<h1>Canyonlands National Park</h1>"));
        // Tapping the bubble itself removes it from the map.
        bubble.performClick();
        assertEquals(0, mapView.getChildCount());
    }

    @Test
    public void parkPageMapLinkShowsItsLocationsWithDetailsAndNearbyParksToggle() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), ParkDetailActivity.class);
        // Park 0's page is expected to contain a link whose scheme is "map:".
        ParkDetailActivity detail = TestSupport.open(ParkDetailActivity.class, page.putExtra("_id", 0));
        assertTrue(TestSupport.parkPageHtml(detail).contains("href=\"map:"));
        WebView web = (WebView) detail.findViewById(R.id.parkDetailWebView);
        // Calls the page's WebViewClient directly with a map: URL, as the WebView would when such
        // a link is tapped.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "map:cancellation");
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The controller is kept so the activity can later be paused, stopped and saved with its
        // state.
        ActivityController<CancellationLocationMapActivity> controller =
                Robolectric.buildActivity(CancellationLocationMapActivity.class, next).setup();

        MapView mapView = (MapView) controller.get().findViewById(R.id.cancellation_locations_mapview);
        ItemizedOverlay<?> places = markers(mapView);
        // The cancellation map shows four places and starts centred on the first of them.
        assertEquals(4, places.size());
        assertEquals(places.getItem(0).getPoint(), mapView.getMapCenter());
        // The starting zoom must fit every place on screen, while one level closer must not, so
        // the map is zoomed as close as all places allow.
        assertTrue(fits(mapView, places));
        OverlayItem vietnam = places.getItem(3);
        assertEquals("Vietnam Veterans Memorial", vietnam.getTitle());
        tap(mapView, vietnam.getPoint());
        // The dialog message gives the coordinates as microdegree integers, then a blank line,
        // then the place's note.
        String message = "Latitude: " + vietnam.getPoint().getLatitudeE6() + "\nLongitude: "
                + vietnam.getPoint().getLongitudeE6() + "\n\nRanger kiosk near the memorial wall.";
        assertDialog(vietnam.getTitle(), message);

        // One level closer than the starting zoom, which the restored screen must keep.
        int zoom = mapView.getZoomLevel() + 1;
        mapView.getController().setZoom(zoom);
        assertFalse(fits(mapView, places));
        Bundle state = new Bundle();
        // Runs the teardown steps in order, so the state Bundle holds what the activity saves
        // before it is destroyed.
        controller.pause().stop().saveInstanceState(state).destroy();
        CancellationLocationMapActivity cancellation = Robolectric
                .buildActivity(CancellationLocationMapActivity.class, next).setup(state).get();
        mapView = (MapView) cancellation.findViewById(R.id.cancellation_locations_mapview);
        assertEquals(zoom, mapView.getZoomLevel());
        // Robolectric's ShadowActivity keeps shown dialogs itself, so the framework's save and
        // restore of managed dialogs does not run: the dialog is shown again as it would do.
        cancellation.showDialog(0);
        assertDialog(vietnam.getTitle(), message);
        RoboMenuItem item = new RoboMenuItem(R.id.menu_nearby_parks);
        // The menu item toggles nearby parks, and its title is rewritten to show the current
        // state.
        cancellation.onOptionsItemSelected(item);
        assertEquals("Nearby parks: on", item.getTitle().toString());
        // Turning nearby parks on adds a second overlay with six markers after the places overlay.
        assertEquals(6, ((ItemizedOverlay<?>) mapView.getOverlays().get(1)).size());
        cancellation.onOptionsItemSelected(item);
        assertEquals("Nearby parks: off", item.getTitle().toString());
        // Turning it off removes that overlay again, leaving only the places.
        assertEquals(1, mapView.getOverlays().size());
    }

    /**
     * Builds a new home screen for each call, clicks the given button, and returns the intent it
     * started, so each test enters from home.
     */
    private static Intent fromHome(int button) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Robolectric's TabHost does not start tab activities: the tab's own intent is used. */
    private static Intent tab(TabActivityMapList tabs, String tag) {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // The tab spec stores its content as an intent, which is returned to be started by hand.
        return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current time before it is delivered.
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
        // Runs the main looper so listeners receive the simulated location before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void visit(int... parks) {
        VisitDbHelper store = ((PassportApplication) RuntimeEnvironment.getApplication()).getVisitStore();
        for (int park : parks) {
            // Each visit is dated now and has an empty title and description.
            store.addVisit(park, new GregorianCalendar(), "", "");
        }
    }

    /**
     * Reads the list adapter's item ids in row order; the result is empty until the loader has
     * filled the list.
     */
    private static long[] ids(FindByActivity list) {
        ListView view = (ListView) list.findViewById(R.id.parkList);
        long[] ids = new long[view.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = view.getAdapter().getItemId(i);
        }
        return ids;
    }

    private static MapView mapView(Activity map) {
        // Both the nearby map and the visited map are found through the same view id.
        return (MapView) map.findViewById(R.id.nearby_gps_mapview);
    }

    private static ItemizedOverlay<?> markers(MapView mapView) {
        // The park markers are expected to be the first overlay on the map.
        return (ItemizedOverlay<?>) mapView.getOverlays().get(0);
    }

    /** Whether all the overlay's markers fit in the view's width and height at its zoom. */
    private static boolean fits(MapView mapView, ItemizedOverlay<?> places) {
        // Tracks the pixel bounding box of all markers; with no markers, right minus left wraps
        // around to 1, so any view at least one pixel wide counts as fitting.
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < places.size(); i++) {
            Point pixel = mapView.getProjection().toPixels(places.getItem(i).getPoint(), null);
            left = Math.min(left, pixel.x);
            right = Math.max(right, pixel.x);
            top = Math.min(top, pixel.y);
            bottom = Math.max(bottom, pixel.y);
        }
        return right - left <= mapView.getWidth() && bottom - top <= mapView.getHeight();
    }

    private static void tap(MapView mapView, GeoPoint point) {
        Point pixel = mapView.getProjection().toPixels(point, null);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and one point four pixels above the projected position,
        // so the map sees a tap rather than a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pixel.x, pixel.y - 4, 0));
        // The tap's handling may post work, so the looper runs before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric lays the window out but does not draw it: the map is drawn as a frame would. */
    private static void frame(MapView mapView) {
        shadowOf(Looper.getMainLooper()).idle();
        // Draws into an off-screen bitmap sized to the view, which calls the overlays' draw code.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bubble's bottom centre sits the given pixels above the marker's point. */
    private static void assertBubbleAbove(MapView mapView, View bubble, GeoPoint point, int above) {
        frame(mapView);
        Point pixel = mapView.getProjection().toPixels(point, null);
        // A height of zero would mean the bubble was never measured, which would make the position
        // checks pass too easily.
        assertTrue(bubble.getHeight() > 0);
        // Both checks allow one pixel either way, which absorbs integer rounding in the projection
        // and in (left + right) / 2.
        assertEquals(pixel.y - above, bubble.getBottom(), 1);
        assertEquals(pixel.x, (bubble.getLeft() + bubble.getRight()) / 2, 1);
    }

    private static void assertDialog(String title, String message) {
        // The latest dialog is assumed to be an AlertDialog showing right now.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
