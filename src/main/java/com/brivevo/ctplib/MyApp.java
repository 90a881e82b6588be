package com.brivevo.ctplib;

import android.app.Application;

public class MyApp extends Application {

	private static MyApp mMyApp;
	
	/**
	 * Creates one instance with new on first call; later calls return it.
	 */
	public static MyApp getInstanse() {

		if (mMyApp == null) {
			mMyApp = new MyApp();
		}
		return mMyApp;
	}


}
