/*
 * Static accessors over one private SharedPreferences file, "ctp_preferences", holding the current
 * city id, the login details and the current trip. The class keeps no state of its own: every call
 * looks up the preferences again from the Context it is given. Every setter commits synchronously,
 * so a getter called afterwards sees the new value.
 */
package com.brivevo.ctplib.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

public class Datasource {

	private static final String BASIC_TAG = Datasource.class.getName();

	/**
	 * Every other method goes through this, so they all share one file and one key space.
	 */
	public static SharedPreferences getSharedPreferences( Context context )
	{
		return context.getSharedPreferences( "ctp_preferences", Context.MODE_PRIVATE );
	}

	public static void setCurrentCityId( Context context, long cityId )
	{
		String TAG = PathUtil.buildPath( new String[]{ BASIC_TAG, "setCurrentCityId" } );

		SharedPreferences sp = getSharedPreferences( context );
		LogUtil.log( Log.INFO, TAG, "cityId: " + cityId );

		SharedPreferences.Editor editor = sp.edit();
		editor.putLong( "curr_city_id", cityId );
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}

	public static long getCurrentCityId( Context context )
	{
		SharedPreferences sp = getSharedPreferences( context );
		// Returns 0 when no city has been stored.
		return sp.getLong( "curr_city_id", 0 );
	}

	public static void setUserDetails( Context context, String username, String password )
	{
		SharedPreferences sp = getSharedPreferences( context );
		SharedPreferences.Editor editor = sp.edit();
		editor.putString( "curr_username", username );
		editor.putString( "curr_pass", password );
		// The logged flag is written together with the credentials, and clearUserDetails removes
		// all three, so isUserLogged returns false afterwards.
		editor.putBoolean( "is_logged", true );
		editor.commit();
	}

	public static String getCurrUsername( Context context )
	{
		return getSharedPreferences( context ).getString( "curr_username", "" );
	}

	public static String getCurrPassword( Context context )
	{
		return getSharedPreferences( context ).getString( "curr_pass", "" );
	}

	public static boolean isUserLogged( Context context )
	{
		return getSharedPreferences( context ).getBoolean( "is_logged", false );
	}

	public static void clearUserDetails( Context context )
	{
		SharedPreferences sp = getSharedPreferences( context );
		SharedPreferences.Editor editor = sp.edit();
		editor.remove( "curr_username" );
		editor.remove( "curr_pass" );
		editor.remove( "is_logged" );
		editor.commit();
	}

	public static void setCurrTripId( Context context, String tripId, long cityId )
	{
		SharedPreferences sp = getSharedPreferences( context );
		SharedPreferences.Editor editor = sp.edit();
		// Stored as one string, city id then an underscore then trip id, e.g. city 7 and trip
		// "abc" give "7_abc"; getCurrTripId returns this combined value, not the bare trip id.
		editor.putString( "curr_trip", String.valueOf( cityId ) + "_" + tripId );
		editor.commit();
	}

	public static String getCurrTripId( Context context )
	{
		SharedPreferences sp = getSharedPreferences( context );
		// Returns "" when nothing has been set or after clearCurrTripId.
		return sp.getString( "curr_trip", "" );
	}

	public static void clearCurrTripId( Context context )
	{
		SharedPreferences sp = getSharedPreferences( context );
		SharedPreferences.Editor editor = sp.edit();
		editor.remove( "curr_trip" );
		editor.commit();
	}
}
