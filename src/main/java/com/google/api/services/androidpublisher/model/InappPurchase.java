package com.google.api.services.androidpublisher.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;

public final class InappPurchase extends GenericJson {
	@Key
	private Integer consumptionState;
	@Key
	private String developerPayload;
	@Key
	private String kind;
	@Key
	private Integer purchaseState;
	/**
	 * Written and read as a JSON string rather than a JSON number.
	 */
	@JsonString
	@Key
	private Long purchaseTime;

	/**
	 * Narrows the inherited copy to this type. The b(), d() and clone() overrides all return this.
	 */
	public InappPurchase a() {
		return (InappPurchase) super.b();
	}

	/**
	 * The b(String, Object) and d(String, Object) overrides route here.
	 */
	public InappPurchase a(String fieldName, Object value) {
		return (InappPurchase) super.b(fieldName, value);
	}

	@Override
	public GenericJson b() {
		return a();
	}

	@Override
	public GenericJson b(String fieldName, Object value) {
		return a(fieldName, value);
	}

	@Override
	public Object clone() {
		return a();
	}

	@Override
	public GenericData d() {
		return a();
	}

	@Override
	public GenericData d(String fieldName, Object value) {
		return a(fieldName, value);
	}
}
