/*
 * Stand-in for the in-app billing helper's Purchase (Google Play billing is not reachable here):
 * a bought product, its SKU and the developer payload given to the purchase flow.
 */
package com.brivevo.ctplib.billing;

public class Purchase {

	private String mSku;
	private String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: sku '" + mSku + "', developer payload '" + mDeveloperPayload + "'";
	}

}
