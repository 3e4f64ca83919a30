/*
 * Robolectric tests of three library pieces the app uses: a purchase model parsed from JSON, the
 * zzb loader run against fake API clients, and the object zzh.a builds around a support fragment.
 * The purchase test works on plain objects only. The loader tests use Client, which records each
 * listener it is handed and answers with a fixed result, and they poll with TestSupport.waitFor
 * because the loading runs off the test thread. The fragment test first builds a real activity
 * with a parent, target and child fragment, then reads and changes that tree through the returned
 * object.
 */
package com.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.*;
import android.view.*;

import com.google.android.gms.auth.api.signin.internal.zzb;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.dynamic.*;
import com.google.android.gms.internal.zzabi;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.androidpublisher.model.InappPurchase;

import org.evnodex.npspassport.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void purchaseReadsFromJsonCopiesAndSetsByName() throws Exception {
        // purchaseTime arrives as a JSON string, yet get returns the long 1400000000000L, so the
        // model reads that field as a string-encoded long.
        InappPurchase p = GsonFactory.getDefaultInstance().fromString(
                "{\"kind\":\"k\",\"purchaseTime\":\"1400000000000\",\"developerPayload\":\"x\"}", InappPurchase.class);
        assertEquals(1400000000000L, p.get("purchaseTime"));
        // clone gives a distinct but equal object; the set calls below show that the copy's fields
        // are independent, since changing developerPayload on the copy leaves the original at x.
        InappPurchase copy = p.clone();
        assertNotSame(p, copy);
        assertEquals(p, copy);
        // set returns the object it was called on, which lets calls be chained.
        assertSame(copy, copy.set("developerPayload", "y"));
        assertEquals("x", p.get("developerPayload"));
        assertEquals("y", copy.get("developerPayload"));
        // On output the long is written back as a quoted string, the same form it was read from.
        assertTrue(copy.toString().contains("\"purchaseTime\":\"1400000000000\""));
    }

    /**
     * Each call to a records the listener it was given and returns the fixed accepts value, so a
     * test can count how often the loader asked and can later call the listener itself.
     */
    static class Client extends GoogleApiClient {
        final boolean accepts;
        /**
         * A synchronized list, since the test thread polls its size while the loader's work may
         * add to it from another thread.
         */
        final List<zzabi> asked = new Vector<>();

        Client(boolean accepts) { this.accepts = accepts; }

        @Override
        public boolean a(zzabi listener) {
            asked.add(listener);
            return accepts;
        }
    }

    @Test
    public void signInLoaderWaitsForAcceptingClientsOnEachStart() throws Exception {
        // One accepting and one refusing client: both must be asked on every start, and only a
        // listener recorded by the accepting one is called below.
        Client yes = new Client(true), no = new Client(false);
        zzb loader = new zzb(RuntimeEnvironment.getApplication(),
                new HashSet<>(Arrays.asList(yes, no)));
        int[] done = {0};
        // done counts results delivered to the registered listener; a one-element array lets the
        // lambda change it.
        loader.registerListener(0, (l, data) -> done[0]++);
        // Two rounds show that a second startLoading asks both clients again instead of reusing
        // the first run.
        for (int run = 1; run <= 2; run++) {
            long start = System.currentTimeMillis();
            loader.startLoading();
            int asked = run;
            // The wait needs an effectively final copy of run; it ends when each client has been
            // asked once per round so far.
            TestSupport.waitFor(() -> yes.asked.size() == asked && no.asked.size() == asked);
            // After the pause and a run of the main looper, done must still equal the previous
            // round's count, so no result is delivered before a listener is called.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(run - 1, done[0]);
            // Both calls go to the listener recorded first, even in round 2 where a newer one
            // exists; the wait below then expects exactly one more delivery per round.
            yes.asked.get(0).B();
            yes.asked.get(0).B();
            TestSupport.waitFor(() -> done[0] == asked);
            // Each round must end well under four seconds, far below the wait the timeout test
            // measures.
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }

    @Test
    public void signInLoaderGivesUpAfterFiveSeconds() {
        // The only client accepts, but its recorded listener is never called.
        zzb loader = new zzb(RuntimeEnvironment.getApplication(),
                Collections.singleton(new Client(true)));
        long start = System.currentTimeMillis();
        // Called directly on the test thread; the elapsed time shows the call returns only after
        // about five seconds, with 4900 ms leaving room for timer rounding.
        loader.loadInBackground();
        assertTrue(System.currentTimeMillis() - start >= 4900);
    }

    /**
     * A fragment with a plain view, so there is a view to read back and to register for context
     * menus.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            return new View(getActivity());
        }
    }

    @Test
    public void fragmentWrapperForwardsCallsAndWrapsObjects() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Page page = new Page(), target = new Page(), child = new Page();
        Bundle args = new Bundle();
        page.setArguments(args);
        // page goes into the content container and so gets a view; target is added without a
        // container, only to serve as page's target fragment.
        fm.beginTransaction().add(android.R.id.content, page, "page").add(target, "target").commit();
        fm.executePendingTransactions();
        // A child of page, so that reading through zzh.a(child) can reach page as its parent.
        page.getChildFragmentManager().beginTransaction().add(child, "child").commit();
        page.getChildFragmentManager().executePendingTransactions();
        page.setTargetFragment(target, 7);

        // A null fragment yields null instead of a wrapper object.
        assertNull(zzh.a((Fragment) null));
        zzc w = zzh.a(page);
        // The asserts that follow compare values read through w with page's activity, arguments,
        // container id, tag, resources, view, target fragment and request code.
        assertSame(activity, zze.a(w.a()));
        assertSame(args, w.b());
        assertEquals(android.R.id.content, w.c());
        assertEquals("page", w.g());
        assertSame(activity.getResources(), zze.a(w.e()));
        assertSame(page.getView(), zze.a(w.k()));
        assertEquals("target", w.h().g());
        assertEquals(7, w.i());
        assertNull(w.d());
        // child's parent, read through child's own object, carries page's tag.
        assertEquals("page", zzh.a(child).d().g());
        // For a fragment that is added, shown and has a view, four of the boolean reads are true
        // and five are false.
        assertTrue(w.l() && w.q() && w.r() && w.j());
        assertFalse(w.m() || w.n() || w.o() || w.p() || w.f());

        // The four setter calls are checked against page's retain flag, its menu fields and its
        // user-visible hint, read by reflection where the fragment has no getter.
        w.a(true);
        w.b(false);
        w.c(true);
        w.d(false);
        assertTrue(page.getRetainInstance() && w.f());
        assertFalse(ReflectionHelpers.<Boolean>getField(page, "mMenuVisible"));
        assertTrue(ReflectionHelpers.<Boolean>getField(page, "mHasMenu"));
        assertFalse(page.getUserVisibleHint() || w.j());

        View view = page.getView();
        // Registering and then unregistering the view shows the context-menu listener set to page
        // and then cleared.
        w.a(zze.a(view));
        assertSame(page, shadowOf(view).getOnCreateContextMenuListener());
        w.b(zze.a(view));
        assertNull(shadowOf(view).getOnCreateContextMenuListener());

        w.a(new Intent("show"));
        assertEquals("show", shadowOf(activity).getNextStartedActivity().getAction());
        w.a(new Intent("pick"), 5);
        // The support library packs the fragment's index into the high bits of the request code,
        // so only the low 16 bits are compared with 5.
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);

        // After the hide transaction runs, the same two boolean reads change with the fragment's
        // hidden state.
        fm.beginTransaction().hide(page).commit();
        fm.executePendingTransactions();
        assertTrue(w.n() && !w.r());
    }
}
