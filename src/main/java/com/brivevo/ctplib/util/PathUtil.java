/*
 * Builds dotted names, such as log tags, by joining strings with one shared separator constant.
 */
package com.brivevo.ctplib.util;

import android.text.TextUtils;

public class PathUtil {

	private static final String SEPARATOR = ".";

	/**
	 * Joins the parts with ".", e.g. a class name and a method name into the log tag
	 * "com.brivevo.ctplib.db.Datasource.setCurrentCityId".
	 */
	public static String buildPath(String... parts) {
		return TextUtils.join(SEPARATOR, parts);
	}
}
