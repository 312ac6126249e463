package com.talrono.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service signed it.
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		// The JSON text is kept exactly as received, because the signature covers these bytes and
		// not a re-serialised form.
		mOriginalJson = json;
		mSignature = signature;
		// optString gives "" for a missing key, so the fields are never null; only text that is
		// not a JSON object throws.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	/**
	 * Package-private: the token is needed only to consume the purchase.
	 */
	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson + " signature " + mSignature;
	}
}
