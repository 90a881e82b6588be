/*
 * Single gate for app logging, so logging for the whole app is switched by one flag in
 * GlobalParams.
 */
package com.brivevo.ctplib.util;

import android.util.Log;

import com.brivevo.ctplib.constants.GlobalParams;

public class LogUtil {

	/**
	 * Writes msg to the Android log at the given priority (Log.INFO, Log.ERROR, ...), only while
	 * GlobalParams.IS_DEBUG is set.
	 */
	public static void log(int priority, String tag, String msg) {
		if (GlobalParams.IS_DEBUG) {
			Log.println(priority, tag, msg);
		}
	}
}
