/*
 * Covers the visit screens end to end: adding, editing and deleting visits, a park's visit list,
 * and photos added, deleted, captioned and shared. Activities are opened from the intents the
 * screen before them started, and next checks each intent's target class. Visits and photo files
 * are written straight into the application's visit store and files directory, where the screens
 * read them. Dialogs, pickers and activity results are driven through Robolectric shadows, with
 * the main looper run after each step so posted work finishes. freeBlocks sets the free storage
 * the photo code sees.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    private PassportApplication app;
    /**
     * The application's own visit store, so visits written here are the ones the screens read
     * back.
     */
    private VisitDbHelper store;

    @Before
    public void setUp() {
        app = (PassportApplication) RuntimeEnvironment.getApplication();
        store = app.getVisitStore();
    }

    private Intent visitIntent(long visitId) {
        // Visit pages find their visit through the "VisitID" long extra.
        return new Intent(app, VisitDetailActivity.class).putExtra("VisitID", visitId);
    }

    private VisitDetailActivity page(long visitId) {
        return TestSupport.open(VisitDetailActivity.class, visitIntent(visitId));
    }

    private static void freeBlocks(int count) { // of 4096 bytes
        // Registers 100000 total blocks for the data directory, with the given count as both free
        // and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, count, count);
    }

    private ParkDetailActivity park8() {
        return TestSupport.open(ParkDetailActivity.class, new Intent(app, ParkDetailActivity.class).putExtra("_id", 8));
    }

    private static Intent next(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started intent targets the expected activity, then returns it for
        // opening.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private File photoFile(long visitId, int index) {
        // A photo is stored as the files-directory file named by its file name plus ".jpg".
        return new File(app.getFilesDir(), store.getVisitWithPhotos(visitId).getPhotos().get(index).getFileName() + ".jpg");
    }

    private static String size(File image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only bounds are decoded, so outWidth and outHeight are filled without loading any
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    private static String date(int year, int month, int day) {
        // Formats the date in the default locale's format, as the screens show it; month is
        // zero-based, so (2019, 6, 4) is 4 July 2019.
        return DateFormat.getDateInstance().format(new GregorianCalendar(year, month, day).getTime());
    }

    private static DatePickerDialog pickDate(AddEditVisitActivity editor) {
        editor.findViewById(R.id.setDate).performClick();
        // The date button opens the picker dialog, which is fetched once the looper has run.
        return (DatePickerDialog) latestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button's handler can post work, such as closing a dialog, that has to run before the
        // next check.
        ShadowLooper.idleMainLooper();
    }

    /** The options menu as the window builds and prepares it. */
    private static Menu menu(Activity activity) {
        // Calls the activity's own create and prepare hooks on a fake menu, so item visibility set
        // during preparation can be read.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static AlertDialog latestDialog() { // a dialog fragment shows once the looper runs
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private long visit(String... names) throws IOException {
        // Each visit is at park 8, dated 1 May 2020 (month 4 is zero-based), with title "Trip" and
        // description "Hiking".
        long id = store.addVisit(8, new GregorianCalendar(2020, 4, 1), "Trip", "Hiking");
        for (int i = 0; i < names.length; i++) { // files differ in width
            store.addPhoto(id, names[i]);
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), names[i] + ".jpg"))) {
                // Each file is 30 high and 40 + i wide, so the first photo is 40x30 and the second
                // 41x30.
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return id;
    }

    /** Taps the add tile and answers the picker with an image of the given size. */
    private void pickImage(VisitDetailActivity page, int width, int height) {
        GridView grid = page.findViewById(R.id.visit_detail_photos_gridview);
        // Position 0 of the grid is the add tile, so photos start at position 1.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Robolectric's MediaStore getBitmap makes a bitmap of the size hinted for the uri.
        Uri uri = Uri.fromFile(new File(app.getCacheDir(), width + "x" + height + ".png"));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        // Hands the picked uri back as the picker's result, as if the user had chosen it.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    private List<String> jpegs() {
        // Lists only .jpg files in the files directory, so leftover photo files show up by name.
        return Arrays.asList(app.getFilesDir().list((dir, name) -> name.endsWith(".jpg")));
    }

    @Test
    public void addVisitFromParkPage() {
        // Park 8 starts on the to-visit list, so the test can check that saving a visit takes it
        // off.
        store.addParkToVisit(8);
        ParkDetailActivity park = park8();
        shadowOf(park).clickMenuItem(R.id.menu_add_visit);
        AddEditVisitActivity editor = TestSupport.open(AddEditVisitActivity.class, next(park, AddEditVisitActivity.class));
        // A new visit has nothing to delete, so the delete item must be hidden.
        assertFalse(menu(editor).findItem(R.id.menu_visit_delete).isVisible());
        ((EditText) editor.findViewById(R.id.editVisitTitle)).setText("Canyon walk");
        ((EditText) editor.findViewById(R.id.editVisitDescription)).setText("Sunrise at the rim");
        DatePickerDialog picker = pickDate(editor);
        // Month 6 is zero-based, so the picker is set to 4 July 2019; the set button then shows
        // that date.
        picker.updateDate(2019, 6, 4);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(date(2019, 6, 4), text(editor, R.id.setDate));
        shadowOf(editor).clickMenuItem(R.id.menu_visit_save);
        // Saving a new visit closes the editor and starts the new visit's page.
        assertTrue(editor.isFinishing());

        Intent pageIntent = next(editor, VisitDetailActivity.class);
        VisitDetailActivity page = TestSupport.open(VisitDetailActivity.class, pageIntent);
        assertEquals("Canyon walk", text(page, R.id.visit_title));
        assertEquals("Sunrise at the rim", text(page, R.id.visit_description));
        // The stored date is checked through the store rather than the page, using the id passed
        // in the page's intent.
        assertEquals(date(2019, 6, 4), Visit.formatDate(store.getVisit(pageIntent.getLongExtra("VisitID", -1)).getDate()));
        assertFalse(store.isParkToVisit(8));
        MainActivity home = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        // A freshly opened home screen counts the one new visit.
        assertEquals("Parks Visited (1)", text(home, R.id.parksVisitedButton));
    }

    @Test
    public void editFromVisitPageBringsBackValuesAndStoresChanges() throws IOException {
        long id = visit();
        // The controller is kept so the page can be paused and resumed later to show edits.
        ActivityController<VisitDetailActivity> back = Robolectric.buildActivity(VisitDetailActivity.class, visitIntent(id)).setup();
        VisitDetailActivity page = back.get();
        shadowOf(page).clickMenuItem(R.id.menu_edit_visit);
        AddEditVisitActivity editor = TestSupport.open(AddEditVisitActivity.class, next(page, AddEditVisitActivity.class));
        assertEquals("Trip", text(editor, R.id.editVisitTitle));
        assertEquals("Hiking", text(editor, R.id.editVisitDescription));
        assertEquals(date(2020, 4, 1), text(editor, R.id.setDate));
        assertTrue(menu(editor).findItem(R.id.menu_visit_delete).isVisible());

        // The date dialog opens on the visit's own date.
        DatePickerDialog picker = pickDate(editor);
        // The picker opens on 1 May 2020, the visit's own date, and is then set to 2 January 2021.
        assertEquals(2020, picker.getDatePicker().getYear());
        assertEquals(4, picker.getDatePicker().getMonth());
        assertEquals(1, picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2021, 0, 2);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.editVisitTitle)).setText("Long hike");
        shadowOf(editor).clickMenuItem(R.id.menu_visit_save);
        // Saving an existing visit starts no new page; the editor hands control back instead.
        assertNull(shadowOf(editor).getNextStartedActivity());

        // Pausing and resuming the page makes it read the visit again and show the edited title.
        back.pause().resume();
        assertEquals("Long hike", text(page, R.id.visit_title));
        // The description was not touched, so it keeps its old value.
        assertEquals("Hiking", text(page, R.id.visit_description));
        assertEquals(date(2021, 0, 2), Visit.formatDate(store.getVisit(id).getDate()));
    }

    @Test
    public void deleteFromEditorRemovesVisitPhotosAndFilesAndClosesVisitPage() throws IOException {
        // A second visit with its own photo is added so the test can show that deletion removes
        // only the first visit's photos and files.
        long id = visit("p1", "p2");
        long other = visit("p3");
        VisitDetailActivity page = page(id);
        shadowOf(page).clickMenuItem(R.id.menu_edit_visit);
        Intent editIntent = next(page, AddEditVisitActivity.class);
        AddEditVisitActivity editor = TestSupport.open(AddEditVisitActivity.class, editIntent);
        shadowOf(editor).clickMenuItem(R.id.menu_visit_delete);

        // After deletion the store returns a visit with no title for the old id, rather than the
        // old values.
        assertNull(store.getVisit(id).getTitle());
        assertTrue(store.getVisitWithPhotos(id).getPhotos().isEmpty());
        // Only the other visit's file, p3.jpg, is left in the files directory.
        assertEquals(Arrays.asList("p3.jpg"), jpegs());
        assertEquals(1, store.getVisitWithPhotos(other).getPhotos().size());
        // The editor's result is passed to the page by hand, as the framework would on return; the
        // page must then finish.
        shadowOf(page).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(page.isFinishing());
    }

    @Test
    public void visitedParkListsItsVisitsWithDatesAndAddsFromThere() throws IOException {
        // Two visits at park 8 and one at park 13 are stored.
        visit();
        store.addVisit(13, new GregorianCalendar(2020, 5, 1), "Elsewhere", "");
        long second = store.addVisit(8, new GregorianCalendar(2021, 7, 9), "Return", "Rafting");
        ParkDetailActivity park = park8();
        // Runs posted work, so the park page has learned about its visits before its menu is
        // built.
        ShadowLooper.idleMainLooper();
        // Once a park has visits, the add item is titled "My Visits" and opens the list instead of
        // the editor.
        assertEquals("My Visits", menu(park).findItem(R.id.menu_add_visit).getTitle().toString());
        shadowOf(park).clickMenuItem(R.id.menu_add_visit);
        VisitListActivity list = TestSupport.open(VisitListActivity.class, next(park, VisitListActivity.class));
        ListView rows = list.findViewById(R.id.visitList);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        // Only park 8's two visits are listed; the visit at park 13 is left out.
        assertEquals(2, rows.getChildCount());
        // The second row is the later visit, "Return", with its date and description.
        View row = rows.getChildAt(1);
        assertEquals("Return", text(row, R.id.row_park_visitName));
        assertEquals(date(2021, 7, 9), text(row, R.id.row_park_visitDate));
        assertEquals("Rafting", text(row, R.id.row_park_visitDescription));

        // A plain click opens that visit's page with the row's visit id.
        rows.performItemClick(row, 1, rows.getItemIdAtPosition(1));
        assertEquals(second, next(list, VisitDetailActivity.class).getLongExtra("VisitID", -1));
        // A long click on the same row opens the editor on that visit.
        row.performLongClick();
        AddEditVisitActivity editor = TestSupport.open(AddEditVisitActivity.class, next(list, AddEditVisitActivity.class));
        assertEquals("Return", text(editor, R.id.editVisitTitle));
        shadowOf(list).clickMenuItem(R.id.menu_add_visit_list_view);
        AddEditVisitActivity add = TestSupport.open(AddEditVisitActivity.class, next(list, AddEditVisitActivity.class));
        shadowOf(add).clickMenuItem(R.id.menu_visit_save); // an empty title becomes "My Visit"
        long added = next(add, VisitDetailActivity.class).getLongExtra("VisitID", -1);
        assertEquals("My Visit", store.getVisit(added).getTitle());
    }

    @Test
    public void visitPageAddsScaledPhotoDeletesItOnYesAndShares() throws IOException {
        // Sets 100000 free blocks of 4096 bytes, so space is no limit for this test.
        freeBlocks(100000);
        long id = visit();
        ActivityController<VisitDetailActivity> screen = Robolectric.buildActivity(VisitDetailActivity.class, visitIntent(id)).setup();
        VisitDetailActivity page = screen.get();
        assertEquals("Trip", text(page, R.id.visit_title));
        assertEquals("Hiking", text(page, R.id.visit_description));

        // A 3000x1200 image is stored halved, as 1500x600.
        pickImage(page, 3000, 1200);
        File file = photoFile(id, 0);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The first two bytes must be the JPEG start-of-image marker, so the photo is saved as
        // JPEG even though the picked uri names a PNG.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals("1500x600", size(file));
        GridView grid = page.findViewById(R.id.visit_detail_photos_gridview);
        // Index 1 is the new photo's tile, because index 0 is the add tile.
        ImageView tile = (ImageView) grid.getChildAt(1);
        assertNotNull(tile.getDrawable());

        tile.performLongClick();
        AlertDialog ask = latestDialog();
        assertEquals(page.getString(R.string.visit_menu_delete_photo), shadowOf(ask).getMessage().toString());
        // The tile is tinted while the delete question is open; answering No removes the tint and
        // keeps the file.
        assertNotNull(tile.getColorFilter());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertNull(tile.getColorFilter());
        assertTrue(file.exists());
        tile.performLongClick();
        latestDialog();
        // The activity is recreated while the question is still open; the dialog must come back
        // and answering Yes must still delete the photo.
        page = screen.recreate().get(); // turned while asked: the dialog comes back
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.getVisitWithPhotos(id).getPhotos().isEmpty());
        assertFalse(file.exists());
        grid = page.findViewById(R.id.visit_detail_photos_gridview);
        // Only the add tile remains once the photo is gone.
        assertEquals(1, grid.getAdapter().getCount());

        shadowOf(page).clickMenuItem(R.id.menu_share_visit);
        // The share intent is wrapped in a chooser; the visit's title and description are read
        // from the inner intent.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trip", send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertEquals("Hiking", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void photoUpToLimitKeptWholeAndLowSpaceWritesNothing() throws IOException {
        // Starts with plenty of free space, so the first photo is limited only by its size.
        freeBlocks(100000);
        long id = visit();
        VisitDetailActivity page = page(id);
        // A 1000x2048 image is stored unscaled, whereas the 3000x1200 image above was halved.
        pickImage(page, 1000, 2048);
        File file = photoFile(id, 0);
        assertEquals("1000x2048", size(file));

        // 10 blocks of 4096 bytes is 40,960 bytes, far below the 200,000 pixels of a 500x400 image
        // even at one byte a pixel.
        freeBlocks(10); // too few for a 500x400 bitmap
        pickImage(page, 500, 400);
        assertEquals(page.getString(R.string.visit_menu_insufficient_space),
                shadowOf(latestDialog()).getMessage().toString());
        // Low space must leave no new file and no new photo row, only the first photo.
        assertEquals(Arrays.asList(file.getName()), jpegs());
        assertEquals(1, store.getVisitWithPhotos(id).getPhotos().size());
    }

    @Test
    public void photoViewerPagesEditsCaptionAndSharesThroughProvider() throws IOException {
        // Three photos; the first gets the caption "Falls", which is later used to tell it apart
        // when shared.
        long id = visit("p1", "p2", "p3");
        store.updatePhotoTitle(store.getVisitWithPhotos(id).getPhotos().get(0).getId(), "Falls");
        VisitDetailActivity page = page(id);
        GridView grid = page.findViewById(R.id.visit_detail_photos_gridview);
        // Grid position 3 is the third photo because position 0 is the add tile, so the viewer
        // opens at pager item 2.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        VisitPhotoViewerActivity viewer = TestSupport.open(VisitPhotoViewerActivity.class, next(page, VisitPhotoViewerActivity.class));
        ViewPager pager = viewer.findViewById(R.id.photoViewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Pages are found by their photo file name tag; p1 is two pages away from the start and
        // has not been created yet.
        assertNotNull(pager.findViewWithTag("p3"));
        assertNull(pager.findViewWithTag("p1"));
        // Moving to item 1 makes the pager create the page next to it, p1.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(pager.findViewWithTag("p1"));

        // The caption dialog edits the current page's photo, item 1, which is p2.
        shadowOf(viewer).clickMenuItem(R.id.menu_edit_visit_photo_caption);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editCaptionField)).setText("Geyser");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The new caption is both stored and shown on the p2 page at once.
        assertEquals("Geyser", store.getVisitWithPhotos(id).getPhotos().get(1).getTitle());
        assertEquals("Geyser", text(pager.findViewWithTag("p2"), R.id.photo_caption));

        // Shared from the page swiped back to, created after the others.
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        shadowOf(viewer).clickMenuItem(R.id.menu_share_photo);
        // The shared text and subject come from the current photo's caption, "Falls", and the
        // stream is a content uri for p1's file.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Falls", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("Falls", send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opened for writing, the file is still served read-only.
        ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "rw");
        // Bytes read through the provider's descriptor must equal the stored p1.jpg file.
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "p1.jpg").toPath()),
                new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        try {
            // Writing through the descriptor must fail even though "rw" was asked for.
            new FileOutputStream(fd.getFileDescriptor()).write(1);
            fail();
        } catch (IOException expected) {
        }
        // Creates a file just outside the files directory, in its parent.
        assertTrue(new File(app.getFilesDir().getParentFile(), "secret.jpg").createNewFile());
        try {
            // The name "..%2Fsecret.jpg" decodes to a path leading out of the files directory; the
            // provider must refuse it with FileNotFoundException.
            app.getContentResolver().openFileDescriptor(
                    Uri.parse("content://org.evnodex.npspassport.VisitImageProvider/..%2Fsecret.jpg"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
