/*
 * Holds an in-app purchase record as a GenericJson model whose @Key fields are mapped by the JSON
 * library. clone and set only narrow their return type to InappPurchase.
 */
package com.google.api.services.androidpublisher.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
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
	@JsonString
	@Key
	private Long purchaseTime;

	@Override
	public InappPurchase clone() {
		return (InappPurchase) super.clone();
	}

	@Override
	public InappPurchase set(String fieldName, Object value) {
		return (InappPurchase) super.set(fieldName, value);
	}
}
