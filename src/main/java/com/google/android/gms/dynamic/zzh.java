package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.q;
import android.view.View;

/**
 * Forwards every call to the wrapped q instance. Objects passed in or returned go through zze
 * wrapping in both directions.
 */
public final class zzh extends zzc.zza {
	private q a;

	private zzh(q fragment) {
		this.a = fragment;
	}

	/**
	 * Gives null for a null argument, so d() and h() return null when r() or k() yield null.
	 */
	public static zzh a(q fragment) {
		if (fragment != null) {
			return new zzh(fragment);
		}
		return null;
	}

	@Override
	public zzd a() {
		return zze.a(this.a.n());
	}

	@Override
	public void a(Intent intent) {
		this.a.a(intent);
	}

	@Override
	public void a(Intent intent, int requestCode) {
		this.a.startActivityForResult(intent, requestCode);
	}

	@Override
	public void a(zzd view) {
		// The unwrapped object is cast to View, so anything else throws ClassCastException.
		this.a.a((View) zze.a(view));
	}

	@Override
	public void a(boolean retainInstance) {
		this.a.e(retainInstance);
	}

	@Override
	public Bundle b() {
		return this.a.j();
	}

	@Override
	public void b(zzd view) {
		this.a.b((View) zze.a(view));
	}

	@Override
	public void b(boolean isVisibleToUser) {
		this.a.f(isVisibleToUser);
	}

	@Override
	public int c() {
		return this.a.h();
	}

	@Override
	public void c(boolean hasMenu) {
		this.a.d(hasMenu);
	}

	@Override
	public zzc d() {
		return a(this.a.r());
	}

	@Override
	public void d(boolean isVisibleToUser) {
		this.a.g(isVisibleToUser);
	}

	@Override
	public zzd e() {
		return zze.a(this.a.o());
	}

	@Override
	public boolean f() {
		return this.a.z();
	}

	@Override
	public String g() {
		return this.a.i();
	}

	@Override
	public zzc h() {
		return a(this.a.k());
	}

	@Override
	public int i() {
		return this.a.l();
	}

	@Override
	public boolean j() {
		return this.a.A();
	}

	@Override
	public zzd k() {
		return zze.a(this.a.B());
	}

	@Override
	public boolean l() {
		return this.a.s();
	}

	@Override
	public boolean m() {
		return this.a.t();
	}

	@Override
	public boolean n() {
		return this.a.y();
	}

	@Override
	public boolean o() {
		return this.a.v();
	}

	@Override
	public boolean p() {
		return this.a.u();
	}

	@Override
	public boolean q() {
		return this.a.w();
	}

	@Override
	public boolean r() {
		return this.a.x();
	}
}
