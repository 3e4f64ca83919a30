/*
 * Runs as a background loader that waits until the API clients accepting it as a listener each
 * signal back through B(), giving up after five seconds. onStartLoading clears old permits before
 * each load, and each release adds one permit.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzabi;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class zzb extends AsyncTaskLoader implements zzabi {
	private Semaphore semaphore;
	private Set<GoogleApiClient> clients;

	public zzb(Context context, Set<GoogleApiClient> clients) {
		super(context);
		// Starting with zero permits means the wait in h() only succeeds once B() has been called
		// enough times.
		this.semaphore = new Semaphore(0);
		this.clients = clients;
	}

	@Override
	public Object loadInBackground() {
		return h();
	}

	// Waits up to five seconds for a release from every client that accepted this listener.
	public Void h() {
		int count = 0;
		for (GoogleApiClient client : clients) {
			// Only clients whose a(this) returns true are counted; with three clients where two
			// accept, the wait needs two permits.
			count = client.a(this) ? count + 1 : count;
		}
		try {
			// The result of tryAcquire is ignored, so a timeout and a full set of releases both
			// end with null.
			semaphore.tryAcquire(count, 5L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	protected void onStartLoading() {
		// Permits left from an earlier load are dropped so they cannot satisfy the new wait.
		semaphore.drainPermits();
		forceLoad();
	}

	@Override
	public void B() {
		semaphore.release();
	}
}
