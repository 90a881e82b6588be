/*
 * Returns the device's default language code when it is nl, fr or en, and the default language
 * otherwise, logging the result.
 */
package com.brivevo.ctplib.util;

import android.util.Log;

import java.util.Locale;

public class LocaleUtils {

	public static String LANGUAGE_NL = "nl";
	public static String LANGUAGE_FR = "fr";
	public static String LANGUAGE_EN = "en";
	public static String LANGUAGE_DEFAULT = LANGUAGE_EN;
    
    
    public static String getCurrentLanguage() {
    	String localResult;
    	String localLocale = Locale.getDefault().getLanguage();

    	// For example, de falls back to en; the comparison is exact and case-sensitive.
    	if (localLocale.equals(LANGUAGE_NL) || localLocale.equals(LANGUAGE_FR) || localLocale.equals(LANGUAGE_EN)) {
    		localResult = localLocale;
    	} else {
    		localResult = LANGUAGE_DEFAULT;
    	}
    	
    	Log.v(LocaleUtils.class.toString(), "Locale = " + localResult);
    	
    	return localResult;
    }    
}
