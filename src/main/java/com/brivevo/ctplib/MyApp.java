package com.brivevo.ctplib;

import android.app.Application;

public class MyApp extends Application {

	private static MyApp mMyApp;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMyApp = this;
	}

	/**
	 * The application object Android created (set in onCreate); only a call before that creates a
	 * bare one with new, which has no context to work with.
	 */
	public static MyApp getInstanse() {

		if (mMyApp == null) {
			mMyApp = new MyApp();
		}
		return mMyApp;
	}


}
