/*
 * Gathers app-wide constants in one class: database versions and file names, JSON-RPC 2.0 request
 * bodies and the API endpoints, shared-preference keys, bundle keys, package names and a date
 * format. Almost every member is a public static final value that callers read directly.
 * APP_DB_PATH is the one value built from another class, MainScreen.PACKAGE_NAME. STRING_NEW_LINE
 * is the only member not declared final.
 */
package com.brivevo.ctplib.constants;

import com.brivevo.ctplib.MainScreen;

public class GlobalParams {
	public static final int APP_RESOURCES_DB_VERSION = 1;

	public static final int APP_DB_VERSION = 3;

	public static final int SP_INT_VAL_DEFAULT = 0;

	public static final boolean IS_DEBUG = true;

	public static String STRING_NEW_LINE = "\n";

	public static final String SP_STRING_VAL_DEFAULT = "";

	// PATH BUILDING
	public static final String APP_DATABASE_FILE_NAME = "ctp_database.mp3";

	/**
	 * Built as "/data/data/" + package name + "/databases/", ending in a slash so a file name such
	 * as APP_DATABASE_FILE_NAME can be appended directly. For the package com.brivevo.ctplib it
	 * reads /data/data/com.brivevo.ctplib/databases/.
	 */
	public static final String APP_DB_PATH = "/data/data/"
			+ MainScreen.PACKAGE_NAME + "/databases/";

	// REQUEST BODIES FOR THE API

	public static final String API_URL_METHOD_POI = "{\"jsonrpc\":\"2.0\",\"method\":\"mobile.getPOIs\",\"params\":[2,\"en\"],\"id\":2}";

	/**
	 * A template rather than ready JSON: the quoted tokens TYPE_ID, POI_ID and LANG and the bare
	 * token IMAGES must be replaced before the body is sent. Because IMAGES stands unquoted,
	 * whatever replaces it must itself be a literal JSON value, or the body no longer parses.
	 */
	public static final String API_URL_METHOD_DESCRIPTION = "{\"jsonrpc\":\"2.0\",\"method\":\"mobile.getPoiDetails\",\"params\":[\"TYPE_ID\", \"POI_ID\", \"LANG\", IMAGES, 1],\"id\":1}";

	/**
	 * UID and PWD sit inside JSON string quotes, so the text substituted for them must not contain
	 * unescaped quotes or backslashes.
	 */
	public static final String API_URL_METHOD_TRIPS = "{\"jsonrpc\":\"2.0\",\"method\":\"mobile.getTrips\",\"params\":[\"UID\",\"PWD\"],\"id\":1}";

	/**
	 * CODE is a quoted placeholder, replaced the same way as UID and PWD.
	 */
	public static final String API_URL_METHOD_TRIP = "{\"jsonrpc\":\"2.0\",\"method\":\"mobile.getTrip\",\"params\":[\"CODE\"],\"id\":1}";

	/**
	 * Unlike the templates above, this body has fixed params and no placeholders.
	 */
	public static final String API_URL_METHOD_GET_CITIES = "{\"jsonrpc\":\"2.0\",\"method\":\"mobile.getCities\",\"params\": [\"bongo\",\"nl\"], \"id\":1}";

	// API URLS
	public static final String API_URL_BASIC = "https://www.travelapp.example/api/v1/mobile.php";

	/**
	 * Same host as API_URL_BASIC, but under the v2 path instead of v1.
	 */
	public static final String API_URL_BASIC_NEW = "https://www.travelapp.example/api/v2/mobile.php";

	/**
	 * Uses plain http, unlike the two https API URLs above.
	 */
	public static final String MAPS_URL = "http://www.travelapp.example/maps/";

	// SHARED PREFS
	public static final String SP_NAME = "ctp_preferences";

	public static final String SP_KEY_IS_LOGGED = "is_logged";
	
	/**
	 * The key ends in an underscore, so any text appended to it yields a separate key.
	 */
	public static final String SP_KEY_DATA_RETREIVED = "data_retreived_";

	public static final String SP_KEY_CURR_USERNAME = "curr_username";

	public static final String SP_KEY_CURR_PASS = "curr_pass";

	public static final String SP_KEY_CURR_CITY_ID = "curr_city_id";

	public static final String SP_KEY_CURR_TYPE_ID = "curr_type_id";

	public static final String SP_KEY_CURR_SUBTYPE_ID = "curr_subtype_id";

	public static final String SP_KEY_CURR_TRIP = "curr_trip";

	public static final String SP_KEY_QR_CODE = "qr_code";

	// ID keys
	public static final String BUNDLE_KEY_POI_LIST = "poi_list";

	public static final String BUNDLE_KEY_DATE_LIST = "date_list";

	public static final String BUNDLE_KEY_POI_ID = "poi_id";

	public static final String BUNDLE_KEY_SHOW_SUBTYPE_TITLE = "show_subtype_title";

	public static final String BUNDLE_KEY_TYPE_ID = "type_id";

	public static final String BUNDLE_KEY_SUBTYPE_ID = "subtype_id";

	public static final String BUNDLE_KEY_ACTION_SCREEN = "action_screen";

	public static final String BUNDLE_KEY_TRIP = "trip";

	public static final String BUNDLE_KEY_POI = "poi";

	// Types of entities
	public static final String BUNDLE_KEY_TYPE = "type";

	public static final String BUNDLE_KEY_SUBTYPE = "subtype";

	// ENtity list keys
	public static final String BUNDLE_KEY_TYPES = "types";

	public static final String BUNDLE_KEY_MAP_FILTER = "map_filter";

	public static final String BUNDLE_KEY_SUBTYPES_HASHMAP = "subtypes_hashmap";

	// OBJECT KEYS
	public static final String BUNDLE_INTENT = "intent";

	public static final double NEAR_ME_MAX_DISTANCE = 5;

	public static final String APP_AMSTERDAM_CITY_TOURS_PACKAGE = "com.brivevo.AmsterdamCityTours";

	public static final String APP_BASIC_PACKAGE = "com.brivevo.ctplib";

	public static final String APP_BONGO_PACKAGE = "com.brivevo.bongo";

	public static final String APP_THOMAS_COOK_PACKAGE = "com.brivevo.tc";
	
	public static final String APP_CTP_PACKAGE = "com.brivevo.citytripplanner";
	
	public static final String APP_ZITA_PACKAGE = "com.brivevo.zita";
	
	/** date format */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** AdMob ID */
	public static final String APP_ADMOB_ID = "YOUR_ADMOB_ID";

	/** resource database file name */
  public static final String APP_RESOURCES_DATABASE_FILE_NAME = "ctp_resources.db";
	
}
