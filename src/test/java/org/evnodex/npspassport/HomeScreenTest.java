/*
 * Drives the home screen's options menu and store button under Robolectric and checks the intents
 * they start. Target screens are only built where a test creates them itself from a captured
 * intent. Each click is followed by getNextStartedActivity, which takes the newest intent off
 * Robolectric's queue, so every click must be read before the next one.
 */
package org.evnodex.npspassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own freshly
     * created and resumed home screen.
     */
    private final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void menuOpensAboutFaqAndBackupRestore() {
        shadowOf(home).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_faq);
        Intent faq = shadowOf(home).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_backuprestore);
        assertEquals(BackupRestoreActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The About and FAQ screens show their text and close on up.
        FaqActivity faqScreen = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        // The FAQ text is found by position: the content frame's first child is a group whose own
        // first child is the TextView that holds the text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) faqScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(faqScreen.getString(R.string.faq_text), ((TextView) scroll.getChildAt(0)).getText().toString());
        // android.R.id.home is the item id of the action bar's up button; each screen must finish
        // when it is clicked.
        shadowOf(faqScreen).clickMenuItem(android.R.id.home);
        assertTrue(faqScreen.isFinishing());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        shadowOf(aboutScreen).clickMenuItem(android.R.id.home);
        assertTrue(aboutScreen.isFinishing());
    }

    @Test
    public void sendUsUpdatesOffersMailChooserWithChosenSubject() {
        shadowOf(home).clickMenuItem(R.id.menu_sendusupdates);
        // Runs the posted work so the dialog opened by the menu item is showing before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third entry, index 2, which is why the subject is compared below with element
        // 2 of the same string array.
        shadowOf(dialog).clickOnItem(2);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT; subject and recipient are read
        // from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String chosen = home.getResources().getStringArray(R.array.sendUsUpdates_alert_array)[2];
        assertEquals(chosen, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void passportStoreButtonOpensBrowser() {
        home.findViewById(R.id.passportStore).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked, so the store link must stay a plain http URL for this to
        // pass.
        assertEquals("http", browser.getData().getScheme());
    }
}
