/*
 * Maps the known app package names to short keys and picks the billing public key string resource
 * for an app by its key.
 */
package com.brivevo.ctplib.util;

import android.content.Context;

import com.brivevo.ctplib.R;

public class AppsUtil {

	
	public enum App {
		CTP("com.brivevo.citytripplanner", "ctp"),
		BONGO("com.brivevo.bongo", "bongo"),
		AMSTERDAM_CITY_TOURS("com.brivevo.AmsterdamCityTours", "act"),
		THOMAS_COOK("com.brivevo.tc", "tc"),
		ZITA("com.brivevo.zita", "zita");
		
		/**
		 * Enum constants are single shared instances, so the setters change these values for every
		 * user of that constant.
		 */
		String packageName, apiKey;
		
		App(String packageName, String apiKey) {
			this.packageName = packageName;
			this.apiKey = apiKey;
		}		

		public String getPackageName() {
			return packageName;
		}


		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}


		public String getApiKey() {
			return apiKey;
		}

		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}

		/**
		 * Returns zt for the zita package and the API key for every other app, for example bongo
		 * for BONGO.
		 */
		public String getPurchStart() {
			if(packageName.equals("com.brivevo.zita"))
				return "zt";
			else 
				return getApiKey();
		} 
		
	}
	
	/**
	 * Linear search over App.values(); returns null when no package matches.
	 */
	public static App getAppByPackage(String aPackage) {
		App localApp = null;
		for (App app: App.values()) {
			if (app.getPackageName().equals(aPackage)) {
				localApp = app;
				break;
			}
		}
		
		return localApp;
	}

	public static String getBillingBase64EncodedPublicKey(Context context, String packageName) {
		// For an unknown package the lookup returns null, so this line throws
		// NullPointerException.
		String localApiKey = getAppByPackage(packageName).getApiKey();
		String localBase64Key = null;
		
		if (localApiKey.equals("zita")) {
			localBase64Key = context.getString(R.string.base64_zita);
		
		} else if (localApiKey.equals("tc")) {
			localBase64Key = context.getString(R.string.base64_tc);
		
		} else {
			localBase64Key = context.getString(R.string.base64_ctp);
		}
		
		return localBase64Key;
	}
	
}
