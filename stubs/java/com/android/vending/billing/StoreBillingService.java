// Stand-in for the store app's billing service, which can't be had here: its four products, the
// buy flow and the owned purchases. It answers unpaid (the buy flow ends cancelled) unless a test's
// own call to setPaid says the user paid.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

public class StoreBillingService extends IInAppBillingService.Stub {

	private static final String[][] PRODUCTS = {
			{"com_talrono_encrypted_calls_subscription_month", "Encrypted calls, 1 month (talroNo)", "99.00 RUB"},
			{"com_talrono_encrypted_calls_subscription_3_months", "Encrypted calls, 3 months (talroNo)", "269.00 RUB"},
			{"com_talrono_encrypted_calls_subscription_6_months", "Encrypted calls, 6 months (talroNo)", "499.00 RUB"},
			{"com_talrono_encrypted_calls_subscription_12_months", "Encrypted calls, 12 months (talroNo)", "899.00 RUB"}};

	private final Context mContext;
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private boolean mPaid;
	private Intent mBuying;

	public StoreBillingService(Context context) {
		mContext = context;
	}

	/** For a test's own call only: the user pays in the buy flows to come. */
	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API 3 with type "inapp" gives 0; the real store also accepts "subs" where
		// supported.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String[] p : PRODUCTS) {
			if (skusBundle.getStringArrayList("ITEM_ID_LIST").contains(p[0])) {
				details.add(json("productId", p[0], "type", type, "title", p[1], "price", p[2]));
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		mBuying = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, mBuying, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/** The store's purchase screen closing: the result code and data the app gets back. */
	public Intent finishBuying(int[] resultCode) {
		Intent data = new Intent();
		if (!mPaid) {
			resultCode[0] = Activity.RESULT_CANCELED;
			return data.putExtra("RESPONSE_CODE", 1);
		}
		String sku = mBuying.getStringExtra("sku");
		String purchase = json("orderId", "GPA." + UUID.randomUUID(), "packageName", mBuying.getStringExtra("packageName"),
				"productId", sku, "purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
				"developerPayload", mBuying.getStringExtra("developerPayload"), "purchaseToken", UUID.randomUUID().toString());
		mOwned.put(sku, purchase);
		resultCode[0] = Activity.RESULT_OK;
		return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", signature(purchase));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored, so every owned item comes back in one page with
		// no continuation token.
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : mOwned.values()) {
			signatures.add(signature(purchase));
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> owned : mOwned.entrySet()) {
			if (owned.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	/** The store signs with its own key, which this stand-in doesn't have: a digest stands for it. */
	private static String signature(String data) {
		return Base64.encodeToString(Integer.toHexString(data.hashCode()).getBytes(), Base64.NO_WRAP);
	}

	private static String json(String... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put(pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}
}
