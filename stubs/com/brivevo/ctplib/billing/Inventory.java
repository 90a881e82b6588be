/*
 * Stand-in for the in-app billing helper's Inventory (Google Play billing is not reachable here):
 * the products the user owns. The stand-in store is unpaid, so it owns nothing.
 */
package com.brivevo.ctplib.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Returns the purchase of the given SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

}
