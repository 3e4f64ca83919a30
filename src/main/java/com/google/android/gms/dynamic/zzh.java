/*
 * Wraps a support Fragment so it can be handled through the zzc.zza interface, with each method
 * making a single call on the Fragment. Arguments of type zzd are unwrapped with zze.a before use,
 * and Activity, Resources and View results are wrapped with zze.a before return. Parent and target
 * fragments are wrapped in new zzh objects through the static factory, so callers get a fresh
 * wrapper on each call.
 */
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Forwards every call to the wrapped Fragment instance. Objects passed in or returned go through zze
 * wrapping in both directions.
 */
public final class zzh extends zzc.zza {
	/**
	 * Set once in the constructor and read by every method.
	 */
	private Fragment fragment;

	/**
	 * Private, so new instances come only from a(Fragment).
	 */
	private zzh(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Gives null for a null argument, so d() and h() return null when getParentFragment() or getTargetFragment() yield null.
	 */
	public static zzh a(Fragment fragment) {
		if (fragment != null) {
			return new zzh(fragment);
		}
		return null;
	}

	@Override
	public zzd a() {
		return zze.a(this.fragment.getActivity());
	}

	@Override
	public void a(Intent intent) {
		this.fragment.startActivity(intent);
	}

	@Override
	public void a(Intent intent, int requestCode) {
		this.fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	public void a(zzd view) {
		// The unwrapped object is cast to View, so a zzd holding any other type throws
		// ClassCastException here.
		this.fragment.registerForContextMenu((View) zze.a(view));
	}

	@Override
	public void a(boolean retainInstance) {
		this.fragment.setRetainInstance(retainInstance);
	}

	@Override
	public Bundle b() {
		return this.fragment.getArguments();
	}

	@Override
	public void b(zzd view) {
		// Uses the same unwrap and cast as a(zzd) and unregisters the view from the context menu.
		this.fragment.unregisterForContextMenu((View) zze.a(view));
	}

	@Override
	public void b(boolean isVisibleToUser) {
		this.fragment.setMenuVisibility(isVisibleToUser);
	}

	@Override
	public int c() {
		return this.fragment.getId();
	}

	@Override
	public void c(boolean hasMenu) {
		this.fragment.setHasOptionsMenu(hasMenu);
	}

	@Override
	public zzc d() {
		// A new wrapper is built on each call, so two calls for the same parent return different
		// zzh objects.
		return a(this.fragment.getParentFragment());
	}

	@Override
	public void d(boolean isVisibleToUser) {
		this.fragment.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public zzd e() {
		return zze.a(this.fragment.getResources());
	}

	@Override
	public boolean f() {
		return this.fragment.getRetainInstance();
	}

	@Override
	public String g() {
		return this.fragment.getTag();
	}

	@Override
	public zzc h() {
		return a(this.fragment.getTargetFragment());
	}

	@Override
	public int i() {
		return this.fragment.getTargetRequestCode();
	}

	@Override
	public boolean j() {
		return this.fragment.getUserVisibleHint();
	}

	@Override
	public zzd k() {
		return zze.a(this.fragment.getView());
	}

	@Override
	public boolean l() {
		return this.fragment.isAdded();
	}

	@Override
	public boolean m() {
		return this.fragment.isDetached();
	}

	@Override
	public boolean n() {
		return this.fragment.isHidden();
	}

	@Override
	public boolean o() {
		return this.fragment.isInLayout();
	}

	@Override
	public boolean p() {
		return this.fragment.isRemoving();
	}

	@Override
	public boolean q() {
		return this.fragment.isResumed();
	}

	@Override
	public boolean r() {
		return this.fragment.isVisible();
	}
}
