/*
 * Wraps an IabHelper for in-app billing and reports every stage to a single Callback. Creating the
 * manager starts setup at once; when setup succeeds it calls onBillingSetup and then queries the
 * inventory, including the extra SKUs, which arrives through onInventoryLoad. Purchases and
 * consumption go through launchPurchaseFlow and consumeAsync, whose listener fields pass their
 * results on to the callback, and handleActivityResult must receive the activity's result so the
 * purchase flow can complete. Every failure goes through complain, which calls onError and shows a
 * dialog; dispose clears the helper, so it must be the last call.
 */
package com.brivevo.ctplib.billing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

import java.util.ArrayList;

/**
 * Manager for In-App Purchasing procedure
 */
public class PurchaseManager {
	
	private static final String BASIC_TAG = "PurchaceManager";

	private Activity mActivity;
	private Callback mCallback;
	
	private ArrayList<String> mAdditionalSkuList;
	private String mBase64EncodedPublicKey;

    private IabHelper mHelper;
    
	/**
	 * onError is called for every setup, inventory and purchase failure; the other methods run
	 * only on their success paths, except onConsumeFinished.
	 */
	public interface Callback {
		public abstract void onBillingSetup();
		public abstract void onInventoryLoad(Inventory inventory);
		public abstract void onPurchaseFinished(Purchase purchase); 
		public abstract void onConsumeFinished(Purchase purchase, IabResult result);
		public abstract void onError(String errorMsg);
	}
	
	/**
	 * Setup starts inside the constructor, so the callback must be ready to receive events as soon
	 * as the manager is created.
	 */
	public PurchaseManager(Activity activity, String base64EncodedPublicKey, ArrayList<String> additionalSkuList, Callback callback) {
		mActivity = activity;
		mCallback = callback;
		mBase64EncodedPublicKey = base64EncodedPublicKey;
		mAdditionalSkuList = additionalSkuList;
		initHelper();
	}


    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	final String TAG = PathUtil.buildPath(BASIC_TAG, "onQueryInventoryFinished");
        	LogUtil.log(Log.INFO, TAG, "Query inventory finished.");

            // Returns after complaining, so onInventoryLoad is never called with a failed result.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            
            LogUtil.log(Log.INFO, TAG, "Query inventory was successful.");

            mCallback.onInventoryLoad(inventory);
       
            LogUtil.log(Log.INFO, TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @TargetApi(3)
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	final String TAG = PathUtil.buildPath(BASIC_TAG, "onIabPurchaseFinished");
            LogUtil.log(Log.INFO, TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed purchase stops here, before the payload check and before
            // onPurchaseFinished.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            
            if (!verifyDeveloperPayload(purchase)) {
            	complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            LogUtil.log(Log.INFO, TAG, "Purchase successful.");
            mCallback.onPurchaseFinished(purchase);
        }
    };
    
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	final String TAG = PathUtil.buildPath(BASIC_TAG, "onConsumeFinished");
        	LogUtil.log(Log.INFO, TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        	// Forwards both success and failure, so the callback has to check the result itself.
        	mCallback.onConsumeFinished(purchase, result);
        }
    };

    
//Helper Methods:
    
    private void initHelper() {
    	final String TAG = PathUtil.buildPath(BASIC_TAG, "initHelper");
    	LogUtil.log(Log.INFO, TAG, "Creating IAB helper.");
    	mHelper = new IabHelper(mActivity, mBase64EncodedPublicKey);
         mHelper.enableDebugLogging(true);
        
         LogUtil.log(Log.INFO, TAG, "Starting setup.");
         mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
             public void onIabSetupFinished(IabResult result)
             {
            	 LogUtil.log(Log.INFO, BASIC_TAG, "Setup finished.");

                 // On failure neither onBillingSetup nor the inventory query runs.
                 if (!result.isSuccess()) {
                     complain("Problem setting up in-app billing: " + result);
                     return;
                 }

                 mCallback.onBillingSetup();
                 
                 LogUtil.log(Log.INFO, TAG, "Setup successful. Querying inventory.(need to uncomment lines!)");
                 // The true flag asks for item details, including those of the SKUs in
                 // mAdditionalSkuList.
                 mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
             }
         });
    }
    
    
    /** Verifies the developer payload of a purchase; currently accepts every purchase. */
    public boolean verifyDeveloperPayload(Purchase p) {
    	return true;
    }
      
    
    private void complain(String message) {
    	final String TAG = PathUtil.buildPath(BASIC_TAG, "complain");
    	LogUtil.log(Log.ERROR, TAG, "Purchasing error: " + message);
    	
    	// The callback hears about the error before the dialog appears, and the dialog needs
    	// mActivity to still be showing.
    	mCallback.onError(message);
    	alert("Error: " + message);
    }
    
    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        // With a null listener the OK button just dismisses the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
 
    
    
//Methods delegating directly to mHelper
    
    public void launchPurchaseFlow(String productID, int requestCode, String developerPayload) {
    	// The requestCode must match the one the activity later passes to handleActivityResult.
    	mHelper.launchPurchaseFlow(mActivity, productID, requestCode, 
    			mPurchaseFinishedListener, developerPayload);
    }
    
    
    public void consumeAsync(Purchase purchase) {
    	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }
    
    /**
     * Must be called from the activity's onActivityResult, or the purchase listener never fires.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
    	mHelper.handleActivityResult(requestCode, resultCode, intent);
    }
    
	public void dispose() {
		if (mHelper != null) {
		    mHelper.dispose();
		}
		// Set to null so that calling dispose again does nothing.
		mHelper = null;
	}
    

}
