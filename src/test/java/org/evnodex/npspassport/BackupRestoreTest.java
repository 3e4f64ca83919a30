/*
 * Robolectric tests of the backup and restore screen against a local Drive server started for each
 * test and stopped after it. Each test builds the screen, clicks its buttons, and follows the
 * alerts and progress dialogs it opens through answer and finished, which poll because the
 * transfers run off the main thread. Results are read back from the server's file count, the app's
 * files directory, the visit store, the screen's labels and the home screen's button counts. setUp
 * provides a Google account and free storage, and open preselects the account, so each test starts
 * from a known state.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import standin.drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String USER = "user@example.com";

    private PassportApplication app;
    private SharedPreferences prefs;
    private DriveServer server;

    @Before
    public void setUp() {
        app = (PassportApplication) RuntimeEnvironment.getApplication();
        // Page size 2: every listing of more than two files takes page tokens.
        server = new DriveServer(0, 2);
        server.start();
        prefs = app.getSharedPreferences("DriveBackupRestore", Context.MODE_PRIVATE);
        // Pointing driveRootUrl at the local server sends the screen's Drive traffic there.
        prefs.edit().putString("driveRootUrl", server.getRootUrl()).commit();
        // A com.google account must exist so the picker has one to offer and backups can run as
        // USER.
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.google"));
        // Registers 50000 free and available blocks out of 100000 for the data directory, room
        // enough for restores until a test sets them to zero.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setAccountFromMenuStoresChosenAccountAndEnablesBackupAndRestore() {
        // Reaches the screen as a user does, through the home menu, and builds it from the intent
        // home started, so no account is preset.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_backuprestore);
        ActivityController<BackupRestoreActivity> c = Robolectric.buildActivity(
                BackupRestoreActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        BackupRestoreActivity screen = c.get();
        assertEquals("Set Google Account", screen.setAccountButton.getText().toString());
        assertFalse(screen.backupButton.isEnabled() || screen.restoreButton.isEnabled());

        // Cancelled picker: nothing chosen, both stay disabled.
        pick(c, 0, null);
        assertFalse(screen.backupButton.isEnabled() || screen.restoreButton.isEnabled());

        // pick returns the intent the screen started, letting the test check that the picker is
        // limited to com.google accounts.
        Intent picker = pick(c, Activity.RESULT_OK, USER);
        assertArrayEquals(new String[] {"com.google"},
                picker.getStringArrayExtra("allowableAccountTypes"));
        assertEquals(USER, screen.setAccountButton.getText().toString());
        assertTrue(screen.backupButton.isEnabled() && screen.restoreButton.isEnabled());

        // The choice is kept for the next visit to the screen.
        BackupRestoreActivity again = open();
        assertEquals(USER, again.setAccountButton.getText().toString());
        assertTrue(again.backupButton.isEnabled() && again.restoreButton.isEnabled());
    }

    @Test
    public void backupUploadsDatabaseAndPhotosAndReplacesOldBackupAfterWarning() throws Exception {
        // One visit and three photos: the first backup uploads the three photos and the database,
        // four files in all, which is also the progress dialog's maximum.
        app.getVisitStore().addVisit(14, new GregorianCalendar(), "Arches", "");
        photo("a.jpg", "one");
        photo("b.jpg", "two");
        photo("c.jpg", "three");
        BackupRestoreActivity screen = open();
        TextView last = screen.findViewById(R.id.lastBackupDisplay);
        assertEquals("Last Backup From This Device: No Record of Previous Backup",
                last.getText().toString());

        // With nothing on Drive yet, no warning is shown and the progress dialog opens directly.
        screen.backupButton.performClick();
        ProgressDialog progress = (ProgressDialog) finished("Backup Progress");
        assertEquals(4, server.getFileCount());
        assertEquals(4, progress.getMax());
        assertEquals(4, progress.getProgress());
        // The label must show the stored lastBackupTime formatted by the screen's own method
        // instead of the no-record text.
        assertEquals("Last Backup From This Device: "
                + screen.formatLastBackupTime(prefs.getLong("lastBackupTime", 0)),
                last.getText().toString());
        assertFalse(last.getText().toString().contains("No Record"));

        // With c.jpg gone, the second backup replaces the old one after the warning is accepted,
        // leaving the database and two photos, three files.
        new File(app.getFilesDir(), "c.jpg").delete();
        screen.backupButton.performClick();
        answer("Backup Alert", "delete any existing backup", DialogInterface.BUTTON_POSITIVE);
        finished("Backup Progress");
        assertEquals(3, server.getFileCount());
    }

    @Test
    public void restoreRefusedWithVisitsElseBringsBackDatabaseAndPhotos() throws Exception {
        VisitDbHelper store = app.getVisitStore();
        // A park to visit, a visit and its photo file make the app's data non-empty.
        store.addParkToVisit(8);
        long visit = store.addVisit(14, new GregorianCalendar(), "Arches", "Delicate Arch");
        store.addPhoto(visit, "p1");
        photo("p1.jpg", "photo-bytes");
        BackupRestoreActivity screen = open();
        // Backing up this state first gives the later restore something to bring back.
        screen.backupButton.performClick();
        finished("Backup Progress");

        screen.restoreButton.performClick();
        // With data present, restore stops at this alert.
        answer("Restore Alert", "already contains data", DialogInterface.BUTTON_POSITIVE);

        // As on a new device: no visits, no photos.
        store.deleteVisit(visit);
        store.removeParkToVisit(8);
        new File(app.getFilesDir(), "p1.jpg").delete();
        // Now that the store and the files are empty, the screen asks for confirmation before
        // restoring.
        screen.restoreButton.performClick();
        answer("Restore Alert", "Are you sure", DialogInterface.BUTTON_POSITIVE);
        finished("Restore Progress");

        // The visit comes back under its old id, with its description and photo name as backed up.
        assertEquals("Delicate Arch", store.getVisitWithPhotos(visit).getDescription());
        assertEquals("p1", store.getVisitWithPhotos(visit).getPhotos().get(0).getFileName());
        assertEquals("photo-bytes",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "p1.jpg").toPath())));
        // photo-bytes is 11 bytes, the total shown after the restore.
        assertEquals("Total App Data Usage: 11 B",
                ((TextView) screen.findViewById(R.id.totalDataDisplay)).getText().toString());
        // A newly built home screen reads the restored database: one park visited and one to
        // visit.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Parks Visited (1)", button(home, R.id.parksVisitedButton));
        assertEquals("Parks To Visit (1)", button(home, R.id.parksToVisitButton));
    }

    @Test
    public void preChecksStopOnEmptyBackupLowSpaceCancelAndUnreachableServer() throws Exception {
        // Drive holds nothing yet, so restore stops at the no-files alert.
        BackupRestoreActivity screen = open();
        screen.restoreButton.performClick();
        answer("Restore Alert", "contains no files", DialogInterface.BUTTON_POSITIVE);

        photo("a.jpg", "one");
        screen.backupButton.performClick();
        // One photo plus the database make two files on Drive.
        finished("Backup Progress");
        assertEquals(2, server.getFileCount());

        // Cancel at the warning keeps the old backup as it is.
        photo("b.jpg", "two");
        screen.backupButton.performClick();
        answer("Backup Alert", "delete any existing backup", DialogInterface.BUTTON_NEGATIVE);
        // The latest dialog is still the alert, so cancelling started no progress dialog.
        assertEquals("Backup Alert", title(ShadowDialog.getLatestDialog()));
        assertEquals(2, server.getFileCount());

        // More on the device than Drive has room for: no backup, and the old one stays.
        screen.appDataUsage = 16L << 30;
        // 16L << 30 is 17179869184 bytes, 16 GiB; the refusal comes before any upload or delete,
        // so Drive keeps its two files.
        screen.backupButton.performClick();
        answer("Backup Alert", "not appear to have enough space", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, server.getFileCount());

        // Zero free and available blocks on the data directory leave no room on the device for a
        // restore.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        screen.restoreButton.performClick();
        answer("Restore Alert", "not appear to have enough space", DialogInterface.BUTTON_POSITIVE);

        // With the server stopped the Drive call fails, and the screen shows an I/O error instead
        // of a progress dialog.
        server.stop();
        screen.backupButton.performClick();
        answer("I/O Error", "error while reading or transferring", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void formatsByteSizesAndBackupTime() {
        BackupRestoreActivity screen = open();
        // With the decimal flag on, units step by 1000 with one decimal place: 999 stays in bytes,
        // 1000 becomes 1.0 kB and 1500000 becomes 1.5 MB.
        assertEquals("999 B", screen.formatByteSize(999, true));
        assertEquals("1.0 kB", screen.formatByteSize(1000, true));
        assertEquals("1.5 MB", screen.formatByteSize(1500000, true));
        // With it off, units step by 1024 and carry an i: 1000 is below 1024 and stays 1000 B,
        // 2048 is 2.0 KiB and 2^30 is 1.0 GiB.
        assertEquals("1000 B", screen.formatByteSize(1000, false));
        assertEquals("2.0 KiB", screen.formatByteSize(2048, false));
        assertEquals("1.0 GiB", screen.formatByteSize(1L << 30, false));

        // A time of 0 is the no-record value, the same default used when reading lastBackupTime
        // above.
        assertEquals("No Record of Previous Backup", screen.formatLastBackupTime(0));
        // Calendar months count from zero, so month 6 prints as July, and hour 15 prints as 03 PM
        // with a two-digit hour and day.
        long time = new GregorianCalendar(2014, 6, 4, 15, 5).getTimeInMillis();
        assertEquals("July 04, 2014 - 03:05 PM", screen.formatLastBackupTime(time));
    }

    /**
     * Storing the account name before the screen is built makes it start with an account chosen.
     */
    private BackupRestoreActivity open() {
        prefs.edit().putString("gDriveSelectedAccountName", USER).commit();
        return Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    /** Clicks Set Google Account and answers the picker as the platform does on return. */
    private static Intent pick(ActivityController<BackupRestoreActivity> c, int result,
            String account) {
        // The click starts the account picker; its intent is only taken from the shadow, never
        // run.
        c.get().setAccountButton.performClick();
        Intent picker = shadowOf(c.get()).getNextStartedActivity();
        // The platform pauses the activity while the picker is shown and delivers the result
        // before resuming it, so the same order is kept here.
        c.pause();
        // A cancelled pick passes no data; a chosen one passes the name under authAccount, the key
        // the account picker uses.
        shadowOf(c.get()).receiveResult(picker, result,
                account == null ? null : new Intent().putExtra("authAccount", account));
        c.resume();
        return picker;
    }

    private void photo(String name, String content) throws IOException {
        // Photos are plain files in the app's files directory, and content sets each file's byte
        // size.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
            out.write(content.getBytes());
        }
    }

    private static String button(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static CharSequence title(Dialog dialog) {
        // Null when no dialog has been shown yet, so the wait conditions below can run before any
        // dialog exists.
        return dialog == null ? null : shadowOf(dialog).getTitle();
    }

    /** Waits for the alert with this title and message text, then clicks the button. */
    private static void answer(String title, String text, int button) {
        TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The alert must be showing and carry the expected title, since an older dismissed
            // alert can still be the latest one.
            return d != null && d.isShowing() && title.equals(title(d));
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(text));
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the progress dialog with this title has been shown and dismissed. */
    private static Dialog finished(String title) {
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // title(d) is null when no dialog exists, so equals fails first and isShowing is never
            // called on null; the wait ends only once that dialog is hidden again.
            return title.equals(title(d)) && !d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }
}
