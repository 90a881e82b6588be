/*
 * Stand-in for the in-app billing helper IabHelper, which talks to Google Play (not reachable here).
 * It answers as an unpaid store: setup succeeds, the inventory owns nothing, a purchase flow ends
 * in a failed result and consume succeeds. Only a test may make purchase flows succeed, through
 * setTestPurchaseSucceeds. There is no Play screen to start, so each operation posts its result
 * to the listener on the main thread; dispose drops results not yet delivered.
 */
package com.brivevo.ctplib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final String TAG = "IabHelper";

	private static boolean sTestPurchaseSucceeds = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored in this stub, while the real helper keeps it to verify the signature of
	 * each purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: makes the purchase flows that follow succeed (true) or fail (false, the default). */
	public static void setTestPurchaseSucceeds(boolean succeeds) {
		sTestPurchaseSucceeds = succeeds;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Setup.");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * This stub ignores querySkuDetails and moreSkus, so no SKU details are ever fetched, unlike
	 * the real helper, which also queries details for the listed SKUs.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		logDebug("Querying inventory.");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku);
		final IabResult result;
		final Purchase purchase;
		if (sTestPurchaseSucceeds) {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = new Purchase(sku, extraData);
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid: " + sku);
			purchase = null;
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		logDebug("Consuming " + purchase);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** Purchase flows answer their listener directly, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mHandler.removeCallbacksAndMessages(null);
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

}
