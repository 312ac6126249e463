package com.talrono.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store: its id, title and price.
 */
public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Missing fields become "" rather than null; invalid JSON throws JSONException.
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
