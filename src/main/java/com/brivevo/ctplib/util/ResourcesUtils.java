/*
 * Resolves the app's branded look at run time: each named image, color, gradient, font size or
 * dimension comes from server-downloaded data when it is available, and otherwise from the bundled
 * Android resource or built-in number registered in ResourceNameToID.
 * downloadAllResourcesFromServer and the update check fetch a JSON manifest chosen by screen
 * density and parse it into Resource objects. They save the image files in the app's private
 * "images" directory, save the records through ResourcesDBHelper, and keep the newest timestamp in
 * the default SharedPreferences. initializeResourcesMap must run before any getter, and
 * initializeResources loads the saved records into static lists that the getters search by name.
 * Every getter first checks the cached all_resources_downloaded flag and uses the bundled default
 * until that flag is set, or when a record or an image file is missing or empty.
 */
package com.brivevo.ctplib.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.brivevo.ctplib.MainScreen;
import com.brivevo.ctplib.R;
import com.brivevo.ctplib.db.ResourcesDBHelper;
import com.brivevo.ctplib.model.Resource;
import com.brivevo.ctplib.model.Resource.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the lists, the flags and the map below are shared by every caller in
 * the process; there is no instance state.
 */
public class ResourcesUtils {
    /**
     * Prefix for log tags; several methods join it with their own name through PathUtil.buildPath.
     */
    private static final String					BASIC_TAG 									= ResourcesUtils.class.getName();

	/**
	 * Each RES_ value is both a key in ResourceNameToID and the exact name matched against
	 * downloaded resource names, so changing a value cuts the link to server data stored under the
	 * old name.
	 */
	public static final String					RES_IC_TAB_SETTINGS 					= "ic_tab_settings";
	public static final String					RES_IC_TAB_CITIES 						= "ic_tab_cities";
	public static final String					RES_IC_TAB_NEAR_ME 						= "ic_tab_near_me";
	public static final String					RES_IC_TAB_TRIP 						= "ic_tab_trip";
	public static final String					RES_IC_TAB_YELLOW_PAGES 				= "ic_tab_yellow_pages";
	public static final String					RES_IC_PIN 								= "ic_pin";
	public static final String					RES_BG_HEADER 							= "bg_header";
	public static final String					RES_BG_BTN 								= "bg_btn";
	public static final String					RES_BG_BTN_SAVE 						= "bg_btn_save";
	public static final String					RES_BG_TAB_IMAGE 						= "bg_tab_image";
	public static final String					RES_BG_TAB_MENU_TOP						= "bg_tab_menu_top";
	public static final String					RES_BG_TAB_MENU_BOTTOM					= "bg_tab_menu_bottom";
	public static final String					RES_BG_TAB_LINE							= "bg_tab_line";
	public static final String					RES_BG_CONTENT 							= "bg_content";
	public static final String					RES_BG_SCROLL_TRACK 					= "scroll_track";
	public static final String					RES_BG_SCROLL_THUMB 					= "scroll_thumb";
	public static final String					RES_BG_TGL_FILTER 						= "bg_tgl_filter";
	public static final String					RES_BG_CB 								= "bg_cb";
	public static final String					RES_BG_FILTER_GROUP						= "bg_filter_group";
	public static final String					RES_BG_FILTER_CHILD						= "bg_filter_child";
	public static final String					RES_BG_DIVIDER_FILTER					= "divider_filter";
	public static final String					RES_BG_SETTINGS_TEXT_FIELD 				= "bg_settings_text_field";
	public static final String					RES_BG_TRIP_VISIT_TOP 					= "bg_trip_visit_top";
	public static final String					RES_BG_TRIP_VISIT_MIDDLE 				= "bg_trip_visit_middle";
	public static final String					RES_BG_TRIP_VISIT_BOTTOM 				= "bg_trip_visit_bottom";
	public static final String					RES_BG_NEAREST_PLACES_ITEM_TOP 			= "bg_nearest_places_item_top";
	public static final String					RES_BG_NEAREST_PLACES_ITEM_MIDDLE 		= "bg_nearest_places_item_middle";
	public static final String					RES_BG_NEAREST_PLACES_ITEM_BOTTOM 		= "bg_nearest_places_item_bottom";
	public static final String					RES_BTN_REFRESH 						= "btn_refresh";
	public static final String					RES_BTN_LEFT_ARROW 						= "btn_left_arrow";
	public static final String					RES_BTN_RIGHT_ARROW 					= "btn_right_arrow";
	public static final String					RES_BTN_HEADER_FILTER 					= "btn_header_filter";
	public static final String					RES_BTN_HEADER_BACK	 					= "btn_header_back";
	public static final String					RES_BTN_HEADER_MAP_DEFAULT 				= "btn_header_map_default";
	public static final String					RES_BTN_HEADER_MAP_SELECTED 			= "btn_header_map_selected";
	public static final String					RES_BTN_HEADER_LIST_DEFAULT 			= "btn_header_list_default";
	public static final String					RES_BTN_HEADER_LIST_SELECTED 			= "btn_header_list_selected";
	public static final String					RES_BTN_HEADER_ON_MAP 					= "btn_header_on_map";
	/**
	 * Color keys such as these are looked up by getTextColor and getBGColor in the downloaded
	 * UISETTINGS entries, so the server's UISETTINGS keys must equal these strings exactly.
	 */
	public static final String					RES_TEXT_CITIES_ITEM 					= "tableTextColor";
	public static final String					RES_TEXT_CITIES_CHOOSE 					= "tableHeaderTextColor";
	public static final String					RES_TEXT_POI_NAME 						= "poiTitleColor";
	public static final String					RES_TEXT_POI_DESCRIPTION 				= "poiDescriptionColor";
	public static final String					RES_TEXT_BG_SETTINGS_BOX 				= "bg_settings_box";
	public static final String					RES_TEXT_TAB_TITLE 						= "text_tab_title";
	public static final String					RES_TEXT_TAB_SELECTED 					= "tabbarHilightedTextColor";
	public static final String					RES_TEXT_TAB_DEFAULT 					= "tabbarTextColor";
	public static final String					RES_TEXT_LIST_DEFAULT 					= "navbarButtonTextColor";
	public static final String					RES_TEXT_LIST_PRESSED 					= "navbarHilightedButtonTextColor";
	public static final String					RES_TEXT_FILTER_GROUP					= "text_filter_group";
	public static final String					RES_TEXT_BTN_SAVE 						= "text_btn_save";
	public static final String					RES_TEXT_NEAREST_PLACES_ITEM 			= "text_nearest_places_item";
	public static final String					RES_TEXT_SETTINGS_ONE 					= "text_settings_one";
	public static final String					RES_TEXT_BUTTON 						= "text_button";
	public static final String					RES_TEXT_TRIP_DATE_SWITCHER 			= "text_trip_date_switcher";
	public static final String					RES_TEXT_TRIP_VISIT_ITEM 				= "text_trip_visit_item";
	public static final String					RES_BG_NAVBAR 							= "additionalNavbarColor";
	public static final String					RES_BG_MAIN_SHADOW 						= "navbarSeparatorColor";
	public static final String					RES_DIST_THUMB 							= "dist_thumb";
	public static final String					RES_CHOOSE_LIST_TOP 					= "choose_list_top";
	public static final String					RES_CHOOSE_LIST_MIDDLE 					= "choose_list_middle";
	public static final String					RES_CHOOSE_LIST_BOTTOM 					= "choose_list_bottom";
	public static final String					RES_HEADER_LOGO 						= "header_logo";
	public static final String					RES_EMPTY_IMAGE_LOGO 					= "empty_image_logo";
	/**
	 * Font-size and size keys have no bundled resource: initializeResourcesMap stores plain
	 * numbers for them, and getFontSize and getDimSize return either that number or a UISETTINGS
	 * value parsed as a float.
	 */
	public static final String					RES_FONT_SIZE_TABLE_TEXT			 	= "tableTextFontSize";
	public static final String					RES_FONT_SIZE_TAB			 			= "tabbarTextFontSize";
	public static final String					RES_FONT_SIZE_POI_TITLE			 		= "poiTitleFontSize";
	public static final String					RES_FONT_SIZE_POI_DESCR			 		= "poiDescriptionFontSize";
	public static final String					RES_FONT_SIZE_TABLE_HEADER	 			= "tableHeaderTextFontSize";
	public static final String					RES_LINK_FILTER_CHILD 					= "link_filter_child";
	public static final String					RES_TABLE_WIDTH 						= "tableWidth";
	public static final String					RES_CELL_HEIGHT 						= "tableCellHeight";

	/**
	 * Preference key of the flag that switches every getter from bundled defaults to downloaded
	 * data; only downloadAllResourcesFromServer sets it.
	 */
	private static final String					ALL_RESOURCES_DOWNLOADED 				= "all_resources_downloaded";
	/**
	 * Preference key holding the newest resource timestamp stored locally, which
	 * checkResForUpdatesAndDownloadUpdated compares with the server's value.
	 */
	private static final String					LAST_UPDATED 							= "last_updated";

	/**
	 * Keys of the server's JSON. The last-updated reply nests its timestamp under "result", while
	 * the resources reply has IMAGES, UISETTINGS, two_states_images, text_colors, bg_colors and
	 * bg_gradient_colors at its top level.
	 */
	private static final String 				JSON_STRING_RESULT 						= "result";
	private static final String 				JSON_STRING_BG_COLORS					= "bg_colors";
	private static final String 				JSON_STRING_TEXT_COLORS 				= "text_colors";
	private static final String 				JSON_STRING_BG_GRADIENT_COLORS 			= "bg_gradient_colors";
	private static final String 				JSON_STRING_UISETTINGS 					= "UISETTINGS";

	private static final String 				JSON_STRING_IMAGES 						= "IMAGES";
	private static final String 				JSON_STRING_TWO_STATE_IMAGES 			= "two_states_images";
	private static final String 				JSON_STRING_URL 						= "url";
	private static final String 				JSON_STRING_URL_CHECKED 				= "url_checked";
	private static final String 				JSON_STRING_URL_UNCHECKED 				= "url_unchecked";
	private static final String 				JSON_STRING_URL_DEFAULT 				= "url_default";
	/**
	 * Same key as url_default but with one trailing space; jsonToResources accepts both spellings,
	 * and the same holds for url_selected below.
	 */
	private static final String 				JSON_STRING_URL_DEFAULT_ 				= "url_default ";
	private static final String 				JSON_STRING_URL_SELECTED 				= "url_selected";
	private static final String 				JSON_STRING_URL_SELECTED_ 				= "url_selected ";
	private static final String 				JSON_STRING_NAME 						= "name";
	private static final String 				JSON_STRING_RGB 						= "rgb";
	private static final String 				JSON_STRING_FROM_RGB 					= "from_rgb";
	private static final String 				JSON_STRING_TO_RGB 						= "to_rgb";
	private static final String 				JSON_STRING_LAST_UPDATED 				= "last_updated";

	/**
	 * Only initializeResources fills these lists from the database, and getResourceByName searches
	 * them; they stay null until that call, and the download methods do not refresh them.
	 */
	private static ArrayList<Resource> 			allImages;
	private static ArrayList<Resource> 			allUiResources;
	private static ArrayList<Resource> 			allTwoStatesImages;
	private static ArrayList<Resource> 			allBGColors;
	private static ArrayList<Resource> 			allBGGradientColors;

	/**
	 * Newest last_updated seen by the latest jsonToResources call. Each parse resets it to 0, and
	 * the download methods read it right afterwards, so it must be read after the parse within the
	 * same call.
	 */
	private static long 						sLastUpdatedLocal;
	/**
	 * Boxed so that null can mean "not yet read from preferences"; allResourcesDownloaded fills it
	 * once, and downloadAllResourcesFromServer sets it to true.
	 */
	private static Boolean 						allResourcesDownloaded;

	/**
	 * mapping to resource id's
	 */
	private static Hashtable<String, Integer> 	ResourceNameToID 						= new Hashtable<String, Integer>();


	/**
	 * Must run before any getter. The map starts empty, and getResourceID and the size getters
	 * unbox a missing entry, which throws NullPointerException. Running it again only overwrites
	 * the same keys.
	 */
	public static void initializeResourcesMap() {
		String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "initializeResourcesMap"});
        LogUtil.log(Log.INFO, TAG, "is called");
		ResourceNameToID.put(RES_BG_BTN, R.drawable.bg_btn);
		ResourceNameToID.put(RES_BG_NEAREST_PLACES_ITEM_BOTTOM, R.drawable.bg_nearest_places_item_bottom);
		ResourceNameToID.put(RES_BG_NEAREST_PLACES_ITEM_MIDDLE, R.drawable.bg_nearest_places_item_middle);
		ResourceNameToID.put(RES_BG_NEAREST_PLACES_ITEM_TOP, R.drawable.bg_nearest_places_item_top);
		ResourceNameToID.put(RES_BG_SETTINGS_TEXT_FIELD, R.drawable.bg_settings_text_field);
		ResourceNameToID.put(RES_BG_TAB_IMAGE, R.drawable.bg_tab_image);
		ResourceNameToID.put(RES_BTN_HEADER_BACK, R.drawable.btn_header_back);
		ResourceNameToID.put(RES_BTN_HEADER_FILTER, R.drawable.btn_header_filter);
		ResourceNameToID.put(RES_BTN_HEADER_LIST_DEFAULT, R.drawable.btn_header_list_default);
		ResourceNameToID.put(RES_BTN_HEADER_LIST_SELECTED, R.drawable.btn_header_list_selected);
		ResourceNameToID.put(RES_BTN_HEADER_MAP_DEFAULT, R.drawable.btn_header_map_default);
		ResourceNameToID.put(RES_BTN_HEADER_MAP_SELECTED, R.drawable.btn_header_map_selected);
		ResourceNameToID.put(RES_BTN_HEADER_ON_MAP, R.drawable.btn_header_on_map);
		ResourceNameToID.put(RES_BTN_LEFT_ARROW, R.drawable.btn_left_arrow);
		ResourceNameToID.put(RES_BTN_RIGHT_ARROW, R.drawable.btn_right_arrow);
		ResourceNameToID.put(RES_BTN_REFRESH, R.drawable.btn_refresh);
		ResourceNameToID.put(RES_CHOOSE_LIST_BOTTOM, R.drawable.choose_list_bottom);
		ResourceNameToID.put(RES_CHOOSE_LIST_MIDDLE, R.drawable.choose_list_middle);
		ResourceNameToID.put(RES_CHOOSE_LIST_TOP, R.drawable.choose_list_top);
		ResourceNameToID.put(RES_DIST_THUMB, R.drawable.dist_thumb);
		ResourceNameToID.put(RES_EMPTY_IMAGE_LOGO, R.drawable.empty_image_logo);
		ResourceNameToID.put(RES_HEADER_LOGO, R.drawable.header_logo);
		ResourceNameToID.put(RES_IC_PIN, R.drawable.ic_pin);
		ResourceNameToID.put(RES_LINK_FILTER_CHILD, R.drawable.link_filter_child);
		ResourceNameToID.put(RES_BG_CB, R.drawable.bg_cb);
		ResourceNameToID.put(RES_BG_TGL_FILTER, R.drawable.bg_tgl_filter);

		// The tab icon keys fall back to drawables with other names, so a downloaded image named
		// ic_tab_cities replaces bg_tab_cities.
		ResourceNameToID.put(RES_IC_TAB_CITIES, R.drawable.bg_tab_cities);
		ResourceNameToID.put(RES_IC_TAB_NEAR_ME, R.drawable.bg_tab_near);
		ResourceNameToID.put(RES_IC_TAB_SETTINGS, R.drawable.bg_tab_settings);
		ResourceNameToID.put(RES_IC_TAB_TRIP, R.drawable.bg_tab_trip);
		ResourceNameToID.put(RES_IC_TAB_YELLOW_PAGES, R.drawable.bg_tab_guide);

		/**
		 * colors
		 */
		ResourceNameToID.put(RES_TEXT_CITIES_CHOOSE, R.color.tableHeaderTextColor);
		ResourceNameToID.put(RES_TEXT_BG_SETTINGS_BOX, R.color.bg_settings_box);
		ResourceNameToID.put(RES_TEXT_TAB_TITLE, R.color.text_tab_title);
		ResourceNameToID.put(RES_TEXT_CITIES_ITEM, R.color.tableTextColor);
		ResourceNameToID.put(RES_TEXT_POI_NAME, R.color.poiTitleColor);
		ResourceNameToID.put(RES_TEXT_FILTER_GROUP, R.color.text_filter_group);
		ResourceNameToID.put(RES_TEXT_BTN_SAVE, R.color.text_btn_save);
		ResourceNameToID.put(RES_TEXT_NEAREST_PLACES_ITEM, R.color.text_nearest_places_item);
		ResourceNameToID.put(RES_TEXT_SETTINGS_ONE, R.color.text_settings_one);
		ResourceNameToID.put(RES_TEXT_BUTTON, R.color.text_button);
		ResourceNameToID.put(RES_TEXT_TRIP_DATE_SWITCHER, R.color.text_trip_date_switcher);
		ResourceNameToID.put(RES_TEXT_TRIP_VISIT_ITEM, R.color.text_trip_visit_item);
		ResourceNameToID.put(RES_TEXT_TAB_SELECTED, R.color.tabbarHilightedTextColor);
		ResourceNameToID.put(RES_TEXT_TAB_DEFAULT, R.color.tabbarTextColor);
		ResourceNameToID.put(RES_TEXT_LIST_DEFAULT, R.color.navbarButtonTextColor);
		ResourceNameToID.put(RES_TEXT_LIST_PRESSED, R.color.navbarHilightedButtonTextColor);
		ResourceNameToID.put(RES_TEXT_POI_DESCRIPTION, R.color.poiDescriptionColor);

		ResourceNameToID.put(RES_BG_MAIN_SHADOW, R.color.navbarSeparatorColor);
		ResourceNameToID.put(RES_BG_FILTER_GROUP, R.color.bg_filter_group);
		ResourceNameToID.put(RES_BG_FILTER_CHILD, R.color.bg_filter_child);
		ResourceNameToID.put(RES_BG_DIVIDER_FILTER, R.color.divider_filter);
		ResourceNameToID.put(RES_BG_TAB_LINE, R.color.bg_tab_line);
		/**
		 * drawables
		 */
		ResourceNameToID.put(RES_BG_BTN_SAVE, R.drawable.bg_btn_save);
		ResourceNameToID.put(RES_BG_CONTENT, R.drawable.bg_content);
		ResourceNameToID.put(RES_BG_HEADER, R.drawable.bg_header);
		ResourceNameToID.put(RES_BG_NAVBAR, R.color.additionalNavbarColor);
		ResourceNameToID.put(RES_BG_TAB_MENU_TOP, R.drawable.bg_tab_menu_top);
		ResourceNameToID.put(RES_BG_TAB_MENU_BOTTOM, R.drawable.bg_tab_menu_bottom);
		ResourceNameToID.put(RES_BG_SCROLL_TRACK, R.drawable.scrollbar_vertical_track);
		ResourceNameToID.put(RES_BG_SCROLL_THUMB, R.drawable.scrollbar_vertical_thumb);
		ResourceNameToID.put(RES_BG_TRIP_VISIT_TOP, R.drawable.bg_trip_visit_top);
		ResourceNameToID.put(RES_BG_TRIP_VISIT_MIDDLE, R.drawable.bg_trip_visit_middle);
		ResourceNameToID.put(RES_BG_TRIP_VISIT_BOTTOM, R.drawable.bg_trip_visit_bottom);

		// default values
		ResourceNameToID.put(RES_FONT_SIZE_TABLE_HEADER, 20);
		// These values are sizes, not resource ids. Passing one of these keys to getResourceID
		// returns the number itself, for example 11 for tabbarTextFontSize.
		ResourceNameToID.put(RES_FONT_SIZE_TAB, 11);
		ResourceNameToID.put(RES_FONT_SIZE_TABLE_TEXT, 18);
		ResourceNameToID.put(RES_FONT_SIZE_POI_TITLE, 18);
		ResourceNameToID.put(RES_FONT_SIZE_POI_DESCR, 16);
		
		// -1 is the stored default for table width and cell height, so getDimSize returns -1.0 for
		// them unless UISETTINGS supplies a value.
		ResourceNameToID.put(RES_TABLE_WIDTH, -1);
		ResourceNameToID.put(RES_CELL_HEIGHT, -1);
	}



	/**
	 * load all resources
	 */
	public static void initializeResources(ResourcesDBHelper fromDB) {
		String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "initializeResources"});
        LogUtil.log(Log.INFO, TAG, "is called");
		// Replaces all five lists with fresh reads from the database. Rows saved by a later
		// download become visible only after this method runs again.
		allImages 		= fromDB.getAllImages();
		allUiResources 	= fromDB.getAllUISettings();
		allTwoStatesImages 	= fromDB.getAllTwoStatesImages();
		allBGColors 	= fromDB.getAllBGColors();
		allBGGradientColors 	= fromDB.getAllBGGradientColors();
	}

	/**
	 * get resource by name
	 */
	private static Resource getResourceByName(String name, Type type) {
		Resource res = null;
		// TEXT_COLOR has no list and returns null, as does a list that initializeResources has not
		// yet filled.
		if(type.equals(Resource.Type.IMAGE)) {

			if(allImages == null) return null;
			for (Resource aResource : allImages) {
				// Image names match exactly, so "bg_btn" never returns an entry named "bg_btn_save".
				if(aResource.getName().equals(name)){
					res = aResource;
					break;
				}
			}
		} else {
			ArrayList<Resource> namedResources = null;
			// Each remaining type picks its own list; a type not named here leaves namedResources
			// null, which returns null just below.
			if (type.equals(Resource.Type.UI_SETTINGS)) namedResources = allUiResources;
			else if (type.equals(Resource.Type.TWO_STATES_IMAGE)) namedResources = allTwoStatesImages;
			else if (type.equals(Resource.Type.BG_COLOR)) namedResources = allBGColors;
			else if (type.equals(Resource.Type.BG_GRADIENT_COLOR)) namedResources = allBGGradientColors;
			if(namedResources == null) return null;
			// The first match wins, so if the database holds two records with the same name, the
			// earlier one in the list is returned.
			for (Resource aResource : namedResources) {
				if(aResource.getName().equals(name)){
					res = aResource;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Unboxes the mapped Integer, so a name absent from the map throws NullPointerException
	 * instead of returning 0.
	 */
	public static int getResourceID(String name) {
		return ResourceNameToID.get(name);
	}

	/**
	 * download image from link to file
	 */
	public static String downloadImageResource(Context ctx, String url, String folder, String fileName){
		// Returns the absolute path of the written file, or "" when anything fails; callers test
		// length() > 0 to tell whether it succeeded.
		String filePath = "";

		File file = null;
		FileOutputStream fileOutput = null;
		HttpURLConnection conn = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection)imageUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();


			// getDir creates the private directory when it is missing, so the target folder exists
			// before the file is opened.
			File imagesDir = ctx.getDir(folder, Context.MODE_PRIVATE);
			file = new File(imagesDir, fileName);
			fileOutput = new FileOutputStream(file);

			// The output file already exists at this point. For error statuses such as 404,
			// getInputStream throws an IOException, and the IOException branch deletes the
			// just-created file.
			InputStream inputStream = conn.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// read returns -1 at the end of the stream, and each chunk of up to 1024 bytes is
			// written with exactly the length that read reported.
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			// The path is set only after the whole body has been copied, so an exception during
			// the copy still returns "".
			filePath = file.getAbsolutePath();
			fileOutput.close();
		} catch (MalformedURLException e) {
			// The inner try keeps a failed cleanup silent. With a malformed URL no file was
			// created, because new URL throws before the file is opened.
			try{
				file.delete();
			} catch (Exception ex){}
			e.printStackTrace();
		} catch (IOException e) {
			try{
				file.delete();
				fileOutput.close();
			} catch (Exception ex){}
			e.printStackTrace();
		} finally {
			// Closes the response stream and the connection, whatever happened.
			if (conn != null) conn.disconnect();
		}
		return filePath;
	}


	/**
	 * decode bitmap from file
	 * note: if use default inScaled option, multiplies target bitmap width/height 
	 * by a factor 1/scale of where scale is the source density divided by 
	 * the target bitmap density...
	 */
	public static Bitmap decodeBitmapFromFile(String filePath) {
		// The source is declared as hdpi (240), so the bitmap is scaled by screenDensity / 240. On
		// a 160 dpi screen a 300-pixel-wide file becomes 200 pixels wide, and on a 320 dpi screen
		// it becomes 400 pixels wide.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDensity = DisplayMetrics.DENSITY_HIGH;
		opt.inTargetDensity = MainScreen.screenDensity;
		opt.inScaled = true;
		return BitmapFactory.decodeFile(filePath, opt);
	}


	/**
	 * load two state drawable - checked and unchecked
	 */
	public static Drawable getCheckedUncheckedDrawable(Context ctx, String resName) {
		// Until the full-download flag is set, the bundled drawable of the mapped id is returned,
		// and getResourceID throws if resName was never registered.
		if(!allResourcesDownloaded(ctx)) {
			Log.d(BASIC_TAG, "Not all resources downloaded, get two states drawable for "+ resName+ " from default resources");
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
		
		Resource res = getResourceByName(resName, Resource.Type.TWO_STATES_IMAGE);
		if(res != null) {

			File imagesDir = ctx.getDir("images", Context.MODE_PRIVATE);
			// Both urls are cut down to their last path segment, which gives the same names
			// downloadImageResource used when it saved them into "images".
			File checkedImageFile = new File(imagesDir, getImageFileNameFromUrl(res.getUrlChecked()));
			File uncheckedImageFile = new File(imagesDir, getImageFileNameFromUrl(res.getUrlUnchecked()));

			// if not exists, load default
			if(!checkedImageFile.exists() || !uncheckedImageFile.exists() || checkedImageFile.length() == 0 || uncheckedImageFile.length() == 0) 
				return ctx.getResources().getDrawable(getResourceID(resName));

			Log.d(BASIC_TAG, "get two states drawable for "+ resName+ " from file in local storage");
			// Order matters here. StateListDrawable uses the first entry whose states match, and
			// the empty state set matches everything, so the checked entry must be added first.
			StateListDrawable stateDrawable = new StateListDrawable();
			// Each bitmap goes through decodeBitmapFromFile and gets its density scaling; a file
			// that cannot be decoded gives a null bitmap.
			Bitmap checkedBitmap = decodeBitmapFromFile(checkedImageFile.getAbsolutePath());
			Bitmap uncheckedBitmap = decodeBitmapFromFile(uncheckedImageFile.getAbsolutePath());
			stateDrawable.addState(new int[] {android.R.attr.state_checked}, new BitmapDrawable(ctx.getResources(), checkedBitmap));
			stateDrawable.addState(new int[0], new BitmapDrawable(ctx.getResources(), uncheckedBitmap));

			return stateDrawable;
		} else {
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
	}



	/**
	 * load selected or not drawables
	 */
	public static Drawable getSelectedOrNotDrawable(Context ctx, String resName) {
		if(!allResourcesDownloaded(ctx)) {
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
		// The selected and default pair is built from a single IMAGE entry, not from the
		// two-states list used by getCheckedUncheckedDrawable.
		Resource res = getResourceByName(resName, Resource.Type.IMAGE);

		if(res != null) {

			File imagesDir = ctx.getDir("images", Context.MODE_PRIVATE);
			String imagename;
			String selectedImageName;
			// The partner file name is derived from this url alone. ".../map_select.png" pairs
			// with "map.png", and ".../map.png" pairs with "map_select.png". A name without ".png"
			// pairs with the whole name plus "_select.png". Only this resource's own url is ever
			// downloaded, so the partner file exists only if another image entry points to it.
			if(res.getUrl().contains("_select")){
				selectedImageName = res.getUrl().substring(res.getUrl().lastIndexOf("/")+1);
				// indexOf finds the first "_select", so a file name like "a_select_b_select.png"
				// gives "a.png".
				imagename = selectedImageName.substring(0, selectedImageName.indexOf("_select")) + ".png";
			} else {
				imagename = res.getUrl().substring(res.getUrl().lastIndexOf("/")+1);
				// replaceFirst drops ".png" and everything after it, so a name like "map.png?v=2"
				// gives "map_select.png".
				selectedImageName = imagename.replaceFirst("\\.png.*", "") + "_select.png";
			}

			Log.d("test", "img = " + imagename + " sel = " + selectedImageName);
			File selectedImageFile = new File(imagesDir, selectedImageName);
			File defaultImageFile = new File(imagesDir, imagename);

			// if not exists, load default
			if(!selectedImageFile.exists() || !defaultImageFile.exists() || selectedImageFile.length() == 0 || defaultImageFile.length() == 0) 
				return ctx.getResources().getDrawable(getResourceID(resName));

			Log.d(BASIC_TAG, "get two states drawable for "+ resName+ " from file in local storage");
			StateListDrawable stateDrawable = new StateListDrawable();
			Bitmap checkedBitmap = decodeBitmapFromFile(selectedImageFile.getAbsolutePath());
			Bitmap uncheckedBitmap = decodeBitmapFromFile(defaultImageFile.getAbsolutePath());
			// Uses state_selected, so the view must be marked selected rather than checked to show
			// the second image.
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, new BitmapDrawable(ctx.getResources(), checkedBitmap));
			stateDrawable.addState(new int[0], new BitmapDrawable(ctx.getResources(), uncheckedBitmap));

			return stateDrawable;
		} else {
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
	}


	/**
	 * load bitmap for web resource, resName, default resource
	 */
	public static Bitmap getDrawableBitmap(Context ctx, String resName) {
		if(!allResourcesDownloaded(ctx)) {
			return BitmapFactory.decodeResource(ctx.getResources(), getResourceID(resName));
		}
		Resource res = getResourceByName(resName, Resource.Type.IMAGE);
		if(res != null) {

			File imagesDir = ctx.getDir("images", Context.MODE_PRIVATE);
			// getImageFileNameFromUrl keeps the leading slash, and new File(dir, "/a.png") still
			// resolves inside dir, which is where the download saved the file.
			File imageFile = new File(imagesDir, getImageFileNameFromUrl(res.getUrl()));

			// if not exists, load default
			if(!imageFile.exists() || imageFile.length() == 0) return BitmapFactory.decodeResource(ctx.getResources(), getResourceID(resName));

			Log.d(BASIC_TAG, "get bitmap for "+ resName+ " from file in local storage");
			// Decodes without the hdpi scaling of decodeBitmapFromFile, so the bitmap keeps the
			// file's pixel size, while decodeResource scales the bundled fallback to the screen
			// density.
			return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} else {
			return BitmapFactory.decodeResource(ctx.getResources(), getResourceID(resName));
		}
	}


	/**
	 * load drawable for web resource, resName, default resource
	 */
	public static Drawable getResourceDrawable(Context ctx, String resName) {
		String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "getResourceDrawable"});
        
		if(!allResourcesDownloaded(ctx)) {
	        LogUtil.log(Log.INFO, TAG, "Not all resources downloaded, get drawable for "+ resName+ " from default resources");
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
		Resource res = getResourceByName(resName, Resource.Type.IMAGE);
		if(res != null) {

			File imagesDir = ctx.getDir("images", Context.MODE_PRIVATE);
			File imageFile = new File(imagesDir, getImageFileNameFromUrl(res.getUrl()));

			// if not exists, load default
			if(!imageFile.exists() || imageFile.length() == 0) {
		        LogUtil.log(Log.INFO, TAG, "imagefile not exists, get drawable for "+ resName+ " from default resources");
				return ctx.getResources().getDrawable(getResourceID(resName));
			}

			LogUtil.log(Log.INFO, TAG, "get drawable for "+ resName+ " from file in local storage");
			// Unlike getDrawableBitmap, this path applies the density scaling of
			// decodeBitmapFromFile.
			return new BitmapDrawable(ctx.getResources(), decodeBitmapFromFile(imageFile.getAbsolutePath()));
		} else {
	        LogUtil.log(Log.INFO, TAG, "res = null, get drawable for "+ resName+ " from default resources");
			return ctx.getResources().getDrawable(getResourceID(resName));
		}
	}

	/**
	 * load text color for web resource name, resName, default resource
	 */
	public static int getTextColor(Context ctx, String resName) {
		if(!allResourcesDownloaded(ctx)){
			return ctx.getResources().getColor(getResourceID(resName));
		} else {
			// Text colors are looked up in the UISETTINGS list, where jsonToResources stored the
			// server value in the rgb field.
			Resource res = getResourceByName(resName, Resource.Type.UI_SETTINGS);
			if(res != null) {
				Log.d(BASIC_TAG, "get text color for "+ resName+ " from brand resources");
				// The value is hex with an optional 0x prefix, and its last two digits move to the
				// front, where Color.parseColor reads alpha: "0x112233FF" becomes "#FF112233". A
				// six-digit value such as "0xFF8800" gives "#FF8800" because substring(6) is
				// empty, and fewer than six digits throws StringIndexOutOfBoundsException.
				String rgb = res.getRGB().replace("0x","");  
				return Color.parseColor("#"+rgb.substring(6)+rgb.substring(0, 6));
			} else {
				return ctx.getResources().getColor(getResourceID(resName));
			}

		}
	}

	/**
	 * load text font size for web resource name, resName, default resource
	 */
	public static float getFontSize(Context ctx, String resName) {
		float fontSize;
		if(!allResourcesDownloaded(ctx)){
			// The default is the Integer from initializeResourcesMap widened to float, so
			// tabbarTextFontSize gives 11.0; a key with no entry throws NullPointerException on
			// unboxing.
			fontSize = ResourcesUtils.ResourceNameToID.get(resName);
		} else {
			Resource res = getResourceByName(resName, Resource.Type.UI_SETTINGS);
			if(res != null) {
				Log.d(BASIC_TAG, "get font size for "+ resName+ " from brand resources");
				// UISETTINGS values sit in the rgb field, so a size arrives as text such as "14"
				// and parses to 14.0. A non-numeric value throws NumberFormatException to the
				// caller.
				fontSize = Float.parseFloat(res.getRGB());
			} else {
				fontSize = ResourcesUtils.ResourceNameToID.get(resName);
			}
		}
		return fontSize;
	}
	
	/**
	 * getDimSize
	 */
	public static float getDimSize(Context ctx, String resName) {
		float dimSize;
		if(!allResourcesDownloaded(ctx)){
			// Table width and cell height give -1.0 here, from the map defaults.
			dimSize = ResourcesUtils.ResourceNameToID.get(resName);
		} else {
			Resource res = getResourceByName(resName, Resource.Type.UI_SETTINGS);
			if(res != null) {
				Log.d(BASIC_TAG, "get dim size for "+ resName+ " from brand resources");
				// Parsed the same way as in getFontSize: "320" gives 320.0.
				dimSize = Float.parseFloat(res.getRGB());
			} else {
				dimSize = ResourcesUtils.ResourceNameToID.get(resName);
			}
		}
		return dimSize;
	}
	
	/**
	 * load text color for web resource name, resName, default resource
	 */
	public static String getTextColorRGB(Context ctx, String resName) {
		if(!allResourcesDownloaded(ctx)){
			// Integer.toHexString of the ARGB int gives eight lowercase digits with no "#", for
			// example 0xFF112233 becomes "ff112233", while the brand branch below returns text
			// that starts with "#".
			return Integer.toHexString(ctx.getResources().getColor(getResourceID(resName)));
		} else {
			Resource res = getResourceByName(resName, Resource.Type.UI_SETTINGS);
			if(res != null) {
				Log.d(BASIC_TAG, "get text color for "+ resName+ " from brand resources");
				String rgb = res.getRGB().replace("0x","");  
				// Same reordering as in getTextColor, but returned as text: "0xAABBCCDD" gives
				// "#DDAABBCC".
				return "#"+rgb.substring(6)+rgb.substring(0, 6);
			} else {
				return Integer.toHexString(ctx.getResources().getColor(getResourceID(resName)));
			}

		}
	}


	/**
	 * load background color for web resource name, resName, default color
	 */
	public static int getBGColor(Context ctx, String resName) {
		if(!allResourcesDownloaded(ctx)){
			return ctx.getResources().getColor(getResourceID(resName));
		} else {
			// Searches the UISETTINGS list, not bg_colors, so these keys must come from the
			// UISETTINGS object; the value is reordered as in getTextColor.
			Resource res = getResourceByName(resName, Resource.Type.UI_SETTINGS);
			if(res != null) {
				Log.d(BASIC_TAG, "get bg color for "+ resName+ " from brand resources");
				String rgb = res.getRGB().replace("0x","");  
				return Color.parseColor("#"+rgb.substring(6)+rgb.substring(0, 6));
			} else {
				return ctx.getResources().getColor(getResourceID(resName));
			}

		}
	}

	/**
	 * load background gradient drawable for web resourse name, resName, default from xml
	 */
	public static Drawable getBGGradientDrawable(Context ctx, String resName, float radius, GradientDrawable.Orientation ort) {
		if(!allResourcesDownloaded(ctx)){
			return ctx.getResources().getDrawable(getResourceID(resName));
		} else {
			Resource res = getResourceByName(resName, Resource.Type.BG_GRADIENT_COLOR);
			if(res != null) {
				Log.d(BASIC_TAG, "get gradient color for "+ resName+ " from brand resources");

				// from_rgb and to_rgb go straight to Color.parseColor with no 0x handling. They
				// must already be in "#RRGGBB" or "#AARRGGBB" form or be a color name parseColor
				// knows, or it throws IllegalArgumentException.
				int [] colors = new int [] {Color.parseColor(res.getFromRGB()), Color.parseColor(res.getToRGB())};
				// ort sets the direction from the first color to the second, and radius rounds all
				// four corners, in pixels.
				GradientDrawable shape = new GradientDrawable(ort, colors);
				shape.setCornerRadius(radius);
				return shape;
			} else {
				return ctx.getResources().getDrawable(getResourceID(resName));
			}

		}
	}

	/**
	 * load background color for web resource name, resName, default resource
	 */
	public static Drawable getBGDrawable(Context ctx, String resName, float radius) {
		if(!allResourcesDownloaded(ctx)){
			return ctx.getResources().getDrawable(getResourceID(resName));
		} else {
			Resource res = getResourceByName(resName, Resource.Type.BG_COLOR);
			if(res != null) {
				Log.d(BASIC_TAG, "get bg drawable for "+ resName+ " from brand resources");

				// Passing the same color twice gives a flat fill that still gets the rounded
				// corners from radius; rgb needs the same parseColor form as the gradient colors.
				int [] colors = new int [] {Color.parseColor(res.getRGB()), Color.parseColor(res.getRGB())};
				GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				shape.setCornerRadius(radius);
				return shape;
			} else {
				return ctx.getResources().getDrawable(getResourceID(resName));
			}
		}
	}



	/**
	 * check ninepatch by url
	 */
	private static boolean isNinePatch(String urlString){
		boolean ret = false;
		// Compares the last six characters with ".9.png", so "bar.9.png" gives true and "bar.png"
		// gives false; a string shorter than six characters throws
		// StringIndexOutOfBoundsException.
		if(urlString.substring(urlString.length()-6).equals(".9.png")){
			ret = true;
		}
		return  ret;
	}


	public static void changeLaunchIcon(Context context, String packageName, String className, String shortcutDisplayedName, int resouceId) {
		// The inner intent is what the shortcut launches: the named activity class in packageName,
		// started in a new task.
		Intent myLauncherIntent = new Intent();
		myLauncherIntent.setClassName(packageName, className);
		myLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myLauncherIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutDisplayedName);
		// fromContext records the context's own package together with resouceId, so the icon id
		// must belong to that package's resources.
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, resouceId));

		// The install-shortcut action is sent as a broadcast, so only launchers that listen for it
		// add the icon; nothing here removes an earlier shortcut.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		context.sendBroadcast(intent);


	}




	/**
	 * get current device density
	 */
	public static int getCurrentDeviceDensity(WindowManager mgr){
		// densityDpi is a bucket value, such as 160 for mdpi or 240 for hdpi, in the same units as
		// the DisplayMetrics.DENSITY_ constants this class compares against.
		DisplayMetrics metrics = new DisplayMetrics();
		mgr.getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}


	/**
	 * get image  file name from url
	 */
	public static String	getImageFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf("/"));
	}


	/**
	 * check resources for updates and download updated
	 */
	public static void checkResForUpdatesAndDownloadUpdated(Context ctx){
		Log.d(BASIC_TAG, "check resources for updates");
		InputStream inputStream;
		String urlStr = "";
		String lasUpdatedJSON = "";
		// check if resources were updated
		urlStr = URLBuilder.createGetLastUpdatedUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey());
		// Any exception in this try, from the network call, reading the stream or preferences,
		// ends in the empty catch, so a failed check changes nothing;
		// downloadUpdatedResourcesFromServer handles its own failures.
		try {
			inputStream = Utils.connectRestApi(urlStr);
			lasUpdatedJSON = Utils.convertStreamToString(inputStream);
			// A reply without result.last_updated, or one that cannot be parsed, gives 0. Since 0
			// never exceeds the stored value, no download follows.
			long resourcesUpdatedOnServer = jsonToLasUpdated(lasUpdatedJSON);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// This is 0 when nothing was stored, so the first successful check with a positive
			// server time fetches every entry newer than 0.
			long resourcesUpdatedLocal = prefs.getLong(LAST_UPDATED, 0);
			Log.d(BASIC_TAG, "resources were updated on server "+ resourcesUpdatedOnServer+ ", and local "+ resourcesUpdatedLocal);
			if(resourcesUpdatedOnServer > resourcesUpdatedLocal) {
				downloadUpdatedResourcesFromServer(ctx, resourcesUpdatedLocal);
			} // else do nothing, because we have updates already
		} catch (Exception e){

		}
	}

	/**
	 * download updated from server to local storage
	 */
	private static void downloadUpdatedResourcesFromServer(Context ctx, long resourcesUpdatedLocal) {
		String allResourcesJSON = "";
		InputStream inputStream;
		String urlStr = "";
		// choose url according to the device dpi
		switch (MainScreen.screenDensity) {
		case DisplayMetrics.DENSITY_MEDIUM:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-mdpi");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-hdpi");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-xhdpi");
			break;
		default:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-hdpi");
			break;
		}

		try {
			inputStream = Utils.connectRestApi(urlStr);
			allResourcesJSON = Utils.convertStreamToString(inputStream);
			// A parse failure returns null, so the for loop throws NullPointerException; the catch
			// below prints it, and nothing is saved.
			ArrayList<Resource> resourcesFromServer = jsonToResources(ctx, allResourcesJSON);
			boolean allImagesDownloaded = true;
			for (Resource theRes : resourcesFromServer){
				// if resource has later update on server, download from server and update local storage
				if(theRes.getLastUpdated() > resourcesUpdatedLocal) {
					if(theRes.getType().equals(Resource.Type.IMAGE)){
						Log.d(BASIC_TAG, "update image file for "+ theRes.getName());
						allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrl(), "images" , getImageFileNameFromUrl(theRes.getUrl())).length() > 0;
					} else if (theRes.getType().equals(Resource.Type.TWO_STATES_IMAGE)){
						Log.d(BASIC_TAG, "update images files for "+ theRes.getName());
						allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrlChecked(), "images" , getImageFileNameFromUrl(theRes.getUrlChecked())).length() > 0;
						allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrlUnchecked(), "images" , getImageFileNameFromUrl(theRes.getUrlUnchecked())).length() > 0;
					}
				}
			}

			// save all in db
			ResourcesDBHelper resdb = new ResourcesDBHelper(ctx);
			// updateResources receives the full parsed list and the old timestamp. The static
			// lists in this class keep their contents until initializeResources runs again.
			resdb.updateResources(resourcesFromServer, resourcesUpdatedLocal);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Stores the highest last_updated seen in this parse, not the value the last-updated
			// endpoint returned; only once every image has come down, so a failed one is fetched
			// again on the next check.
			if (allImagesDownloaded) prefs.edit().putLong(LAST_UPDATED, sLastUpdatedLocal).commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * download all from server to local
	 */
	public static boolean downloadAllResourcesFromServer(Context ctx) {
		String allResourcesJSON = "";
		InputStream inputStream;
		String urlStr = "";
		ArrayList<Resource> resourcesFromServer = null;

		// choose url according to the device dpi
		switch (MainScreen.screenDensity) {
		case DisplayMetrics.DENSITY_MEDIUM:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-mdpi");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-hdpi");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-xhdpi");
			break;
		default:
			urlStr = URLBuilder.createGetAllResourcesUrl(AppsUtil.getAppByPackage(ctx.getPackageName()).getApiKey(), "android-hdpi");
			break;
		}

		try {
			inputStream = Utils.connectRestApi(urlStr);

			allResourcesJSON = Utils.convertStreamToString(inputStream);
			resourcesFromServer = jsonToResources(ctx, allResourcesJSON);
			Log.d(BASIC_TAG, "downloadAllResourcesFromServer: got "+ resourcesFromServer.size()+ " resources from server" );
			boolean allImagesDownloaded = true;
			for (Resource theRes : resourcesFromServer){
				// Every image entry is downloaded regardless of its timestamp, overwriting any
				// file with the same name.
				if(theRes.getType().equals(Resource.Type.IMAGE)){
					// A failed image download only yields "" and does not make this method return
					// false. Lookups later fall back to defaults when the file is missing or
					// empty, and the next update check fetches it again.
					allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrl(), "images" , getImageFileNameFromUrl(theRes.getUrl())).length() > 0;
				} else if (theRes.getType().equals(Resource.Type.TWO_STATES_IMAGE)){
					allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrlChecked(), "images" , getImageFileNameFromUrl(theRes.getUrlChecked())).length() > 0;
					allImagesDownloaded &= downloadImageResource(ctx, theRes.getUrlUnchecked(), "images" , getImageFileNameFromUrl(theRes.getUrlUnchecked())).length() > 0;
				}
			}

			// save all in db
			ResourcesDBHelper resdb = new ResourcesDBHelper(ctx);
			resdb.saveAllResources(resourcesFromServer);

			// The in-memory flag and the preference both turn true, so every getter switches to
			// downloaded data at once.
			allResourcesDownloaded = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			prefs.edit().putBoolean(ALL_RESOURCES_DOWNLOADED, true).commit();
			// jsonToResources set sLastUpdatedLocal earlier in this same call; storing it lets the
			// next update check skip every entry that is not newer.
			if (allImagesDownloaded) prefs.edit().putLong(LAST_UPDATED, sLastUpdatedLocal).commit();
		} catch (Exception e){
			e.printStackTrace();
			// Returns false only when an exception escapes, such as a network failure or a null
			// list from a failed parse; an exception before the flag lines leaves the flag unset.
			return false;
		}
		return true;
	}
	
	
	/**
	 * whether all resources were downloaded, cached after the first read from preferences
	 */
	public static boolean allResourcesDownloaded(Context ctx){
		// Once the cached value is non-null it wins, so a change made to the preference by other
		// code is not seen while the process lives; downloadAllResourcesFromServer updates both.
		if(allResourcesDownloaded != null) {
			return allResourcesDownloaded;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			allResourcesDownloaded = prefs.getBoolean(ALL_RESOURCES_DOWNLOADED, false);
			return allResourcesDownloaded;
		}
	}
	/**
	 * last updated from json
	 */
	private static long jsonToLasUpdated(String result) {
		// Expects {"result":{"last_updated":N}}. A missing last_updated leaves 0, and a
		// JSONException, for example from a missing result object or invalid text, is printed and
		// also gives 0.
		JSONObject json = new JSONObject();
		JSONObject jsonResult = new JSONObject();
		long ret = 0;

		try {
			json = new JSONObject(result);
			jsonResult = json.getJSONObject(JSON_STRING_RESULT);
			if(jsonResult.has(JSON_STRING_LAST_UPDATED)){
				ret = jsonResult.getLong(JSON_STRING_LAST_UPDATED);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * all resources from json
	 */
	private static ArrayList<Resource> jsonToResources(Context ctx, String resources) {
		JSONObject json= new JSONObject();
		ArrayList<Resource> tmp;
		Resource res;

		try {
			tmp = new ArrayList<Resource>();
			// Reset before parsing so that the maximum reflects only this reply.
			sLastUpdatedLocal = 0;

			json= new JSONObject(resources);
			if(json.has(JSON_STRING_IMAGES)){
				JSONArray array = json.getJSONArray(JSON_STRING_IMAGES);
				for(int i=0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					// An entry missing any required key is skipped on its own, but a value of the
					// wrong kind, such as a non-numeric last_updated, throws JSONException and
					// discards the whole list.
					if(!item.has(JSON_STRING_NAME) || !item.has(JSON_STRING_URL) || !item.has(JSON_STRING_LAST_UPDATED)) continue;
					res = new Resource();
					res.setType(Type.IMAGE);
					res.setName(item.getString(JSON_STRING_NAME));
					res.setUrl(item.getString(JSON_STRING_URL));
					res.setLastUpdated(item.getLong(JSON_STRING_LAST_UPDATED));
					// Each parsed timestamp raises the running maximum: entries with 5, 9 and 7
					// leave sLastUpdatedLocal at 9.
					if(res.getLastUpdated() > sLastUpdatedLocal) sLastUpdatedLocal = res.getLastUpdated();

					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}

			if(json.has(JSON_STRING_UISETTINGS)){
				// UISETTINGS is an object, not an array. Each key is a resource name, and its
				// string value goes into the rgb field whether it holds a color or a size. These
				// entries carry no timestamp and leave sLastUpdatedLocal unchanged.
				JSONObject array = json.getJSONObject(JSON_STRING_UISETTINGS);
				Iterator<String> iter = array.keys();
				while(iter.hasNext()){
					String name = iter.next();
					res = new Resource();
					res.setType(Type.UI_SETTINGS);
					res.setName(name);
					res.setRGB(array.getString(name));

					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}

			if(json.has(JSON_STRING_TWO_STATE_IMAGES)){
				JSONArray array = json.getJSONArray(JSON_STRING_TWO_STATE_IMAGES);
				for(int i=0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					if(!item.has(JSON_STRING_NAME) || !item.has(JSON_STRING_LAST_UPDATED)) continue;
					// Skips the item unless one url pair is complete: url_checked with
					// url_unchecked, url_selected with url_default, url_selected with "url_default
					// ", or "url_selected " with "url_default ". An item with "url_selected " and
					// plain url_default is skipped.
					if(!(item.has(JSON_STRING_URL_CHECKED) && item.has(JSON_STRING_URL_UNCHECKED)) && 
							(!item.has(JSON_STRING_URL_DEFAULT) || !item.has(JSON_STRING_URL_SELECTED) )&&
							(!item.has(JSON_STRING_URL_DEFAULT_) || !item.has(JSON_STRING_URL_SELECTED) )&&
							(!item.has(JSON_STRING_URL_DEFAULT_) || !item.has(JSON_STRING_URL_SELECTED_) )) continue;
					res = new Resource();
					res.setType(Type.TWO_STATES_IMAGE);
					res.setName(item.getString(JSON_STRING_NAME));
					// Pairs are tried in the same order as in the filter; the selected url becomes
					// the checked image, and the default url becomes the unchecked one.
					if((item.has(JSON_STRING_URL_CHECKED) && item.has(JSON_STRING_URL_UNCHECKED))){
						res.setUrlChecked(item.getString(JSON_STRING_URL_CHECKED));
						res.setUrlUnchecked(item.getString(JSON_STRING_URL_UNCHECKED));
					} else if ((item.has(JSON_STRING_URL_DEFAULT) && item.has(JSON_STRING_URL_SELECTED) )){
						res.setUrlChecked(item.getString(JSON_STRING_URL_SELECTED));
						res.setUrlUnchecked(item.getString(JSON_STRING_URL_DEFAULT));
					} else if ((item.has(JSON_STRING_URL_DEFAULT_) && item.has(JSON_STRING_URL_SELECTED) )){
						res.setUrlChecked(item.getString(JSON_STRING_URL_SELECTED));
						res.setUrlUnchecked(item.getString(JSON_STRING_URL_DEFAULT_));
					} else if ((item.has(JSON_STRING_URL_DEFAULT_) && item.has(JSON_STRING_URL_SELECTED_) )){
						res.setUrlChecked(item.getString(JSON_STRING_URL_SELECTED_));
						res.setUrlUnchecked(item.getString(JSON_STRING_URL_DEFAULT_));
					}
					res.setLastUpdated(item.getLong(JSON_STRING_LAST_UPDATED));
					if(res.getLastUpdated() > sLastUpdatedLocal) sLastUpdatedLocal = res.getLastUpdated();

					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}

			if(json.has(JSON_STRING_TEXT_COLORS)){
				JSONArray array = json.getJSONArray(JSON_STRING_TEXT_COLORS);
				for(int i=0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					if(!item.has(JSON_STRING_NAME) || !item.has(JSON_STRING_RGB) || !item.has(JSON_STRING_LAST_UPDATED)) continue;
					res = new Resource();
					// Text colors are parsed and saved, but getResourceByName returns null for
					// TEXT_COLOR, so the color getters read their values from UISETTINGS instead.
					res.setType(Type.TEXT_COLOR);
					res.setName(item.getString(JSON_STRING_NAME));
					res.setRGB(item.getString(JSON_STRING_RGB));
					res.setLastUpdated(item.getLong(JSON_STRING_LAST_UPDATED));
					if(res.getLastUpdated() > sLastUpdatedLocal) sLastUpdatedLocal = res.getLastUpdated();

					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}

			if(json.has(JSON_STRING_BG_COLORS)){
				JSONArray array = json.getJSONArray(JSON_STRING_BG_COLORS);
				for(int i=0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					if(!item.has(JSON_STRING_NAME) || !item.has(JSON_STRING_RGB) || !item.has(JSON_STRING_LAST_UPDATED)) continue;
					res = new Resource();
					res.setType(Type.BG_COLOR);
					res.setName(item.getString(JSON_STRING_NAME));
					res.setRGB(item.getString(JSON_STRING_RGB));
					res.setLastUpdated(item.getLong(JSON_STRING_LAST_UPDATED));

					if(res.getLastUpdated() > sLastUpdatedLocal) sLastUpdatedLocal = res.getLastUpdated();

					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}

			if(json.has(JSON_STRING_BG_GRADIENT_COLORS)){
				JSONArray array = json.getJSONArray(JSON_STRING_BG_GRADIENT_COLORS);
				for(int i=0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					if(!item.has(JSON_STRING_NAME) || !item.has(JSON_STRING_FROM_RGB)|| !item.has(JSON_STRING_TO_RGB) || !item.has(JSON_STRING_LAST_UPDATED)) continue;
					res = new Resource();
					res.setType(Type.BG_GRADIENT_COLOR);
					res.setName(item.getString(JSON_STRING_NAME));
					res.setFromRGB(item.getString(JSON_STRING_FROM_RGB));
					res.setToRGB(item.getString(JSON_STRING_TO_RGB));
					res.setLastUpdated(item.getLong(JSON_STRING_LAST_UPDATED));
					if(res.getLastUpdated() > sLastUpdatedLocal) sLastUpdatedLocal = res.getLastUpdated();
					tmp.add(res);
					Log.d(BASIC_TAG, "got "+ res.getType()+" resource "+ res.getName());
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException discards the entries already parsed and returns null, so callers
			// get either the whole reply or nothing.
			tmp = null;
		}

		return tmp;
	}


}
