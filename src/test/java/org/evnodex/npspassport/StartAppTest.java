/*
 * Starts the application as Android would and checks what it sets up before any screen opens: the
 * bundled park database file is present, and visits stored through the visit store appear as
 * counts on the home buttons. A second test makes the park database copy impossible to write and
 * expects both the upgrade path and forceUpgrade to throw an Error. The first test also walks the
 * home window's visible views and prints them as text.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.database.sqlite.SQLiteDatabase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.GregorianCalendar;

/**
 * Starts the app as Android does and prints what the home screen shows (the README's start
 * command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void appStartsWithParkDataAndHomeShowsStoredCounts() {
        PassportApplication app = (PassportApplication) RuntimeEnvironment.getApplication();
        // The park database file must already exist once the application has started, before any
        // activity is built.
        assertTrue(app.getDatabasePath("park_data").exists());

        VisitDbHelper store = app.getVisitStore();
        // Two parks marked to visit and one visit stored give the counts 2 and 1 on the home
        // buttons below.
        store.addParkToVisit(8);
        store.addParkToVisit(13);
        store.addVisit(14, new GregorianCalendar(), "Arches", "");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Parks Visited (1)",
                ((Button) home.findViewById(R.id.parksVisitedButton)).getText().toString());
        assertEquals("Parks To Visit (2)",
                ((Button) home.findViewById(R.id.parksToVisitButton)).getText().toString());

        System.out.println("== " + home.getTitle() + " ==");
        // Starts at the decor view, so the action bar's title is printed along with the content.
        print(home.getWindow().getDecorView());
    }

    @Test
    public void failedCopyOfBundledDatabaseIsNotTakenAsInstalled() {
        PassportApplication app = (PassportApplication) RuntimeEnvironment.getApplication();
        // Opens the already installed park database file to change its stored version number.
        SQLiteDatabase stored = SQLiteDatabase.openDatabase(app.getDatabasePath("park_data").getPath(), null, 0);
        stored.setVersion(31); // as left by the app's previous release
        stored.close();
        ParkDatabaseHelper helper = new ParkDatabaseHelper(app);
        // dbPath is a static field, so the new directory also applies to helpers created after
        // this point.
        ParkDatabaseHelper.dbPath = new File(app.getFilesDir(), "missing").getPath() + "/"; // the copy can't be written

        // Errors are caught and kept rather than thrown, so the second call still runs after the
        // first fails.
        Error upgrade = null, install = null;
        try {
            helper.openDatabase(); // upgrades
        } catch (Error e) {
            upgrade = e;
        }
        try {
            helper.forceUpgrade();
        } catch (Error e) {
            install = e;
        }
        assertNotNull("failed upgrade taken as done", upgrade);
        assertNotNull("failed install returned as done", install);
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is checked before ViewGroup, so only the selected item is printed, not the
        // spinner's child views.
        if (view instanceof Spinner) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
