package com.talrono.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's owned purchases and the products' details.
 */
public class Inventory {

	/**
	 * Both maps are keyed by product id; a second entry with the same id replaces the first, and
	 * an unknown id gives null.
	 */
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * Package-private so that only the helper, after verification, fills the inventory.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}
}
