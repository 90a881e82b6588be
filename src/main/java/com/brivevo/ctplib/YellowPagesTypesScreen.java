/*
 * Shows the yellow-pages types of the selected city, downloads and stores that city's types,
 * subtypes and places, and routes a tapped type to the next screen. onResume first redraws from
 * the local database and CachedData, then checks a per-city shared-preferences flag and starts
 * LoadCityDataTask if the city has not been downloaded yet; the refresh button starts the same
 * task. The task fetches JSON, parses it with Gson into the nested Result classes and writes it
 * through saveInDB. It then clears the cache and redraws, and on success it sets the flag.
 * currCity, typeList and subtypeMap are shared between the UI methods and the task.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.adapter.ChooseAdapter;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.AppsUtil;
import com.brivevo.ctplib.util.LocaleUtils;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.URLBuilder;
import com.brivevo.ctplib.util.Utils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class YellowPagesTypesScreen extends ScrollActivity {

	private Button btnRefresh, btnMap;
	private DBAdapter dbAdapter;
	private City currCity;
	private ArrayList<YellowPagesType> typeList;
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;
	private TextView tvCity;
	private LinearLayout llTypesList, llContent, llNoCity, llHeaderButtons, llimage;
	private ChooseAdapter chooseAdapter;
	/**
	 * Built in onResume from the class name and the current city id, so city 12 gives
	 * "data_retreived_YellowPagesTypesScreen_12". onPostExecute writes under whichever key was
	 * built last.
	 */
	private String isDataRetreivedKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yellow_pages_types_screen);

		initVariables();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// first we refresh the data, because if a user changes the city, we want to show
		// the new city, even before downloading from server
		refreshData();

		// and we check to see if we have already downloaded data from the server for the current city
		isDataRetreivedKey = "data_retreived_" + YellowPagesTypesScreen.class.getSimpleName() + "_" + Datasource.getCurrentCityId(getApplicationContext());
		boolean isDataRetreived = Datasource.getSharedPreferences(YellowPagesTypesScreen.this).getBoolean(isDataRetreivedKey, false);
		// A download starts only when the flag is unset and currCity's string form is not empty.
		if (isDataRetreived == false && !currCity.toString().equals("")) {
			// if we don't have any data for this city, download the data
			loadCityData();
		}
	}

	private void refreshData() {
		// we change the user interface based on toggle between selected cities between screens
		long cityId = Datasource.getCurrentCityId(getApplicationContext());
		// Reloads only when the stored city differs from the city already shown, so coming back to
		// the same city leaves the list untouched. An id of -1 shows the no-city panel, and 0
		// changes nothing.
		if (cityId != 0 && cityId != currCity.getId() && cityId != -1) {
			// we show the last selected city data
			llNoCity.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
			llHeaderButtons.setVisibility(View.VISIBLE);
			llimage.setGravity(Gravity.RIGHT);

			loadCityFromDB(cityId);
			loadUICityName();
		
			loadRefreshButton();
			loadTypesWithSubtypes();
			loadUIListWithTypes();

		} else if (cityId == -1) {
			// this is the case for the fresh install of the app with no data selected in cities
			llNoCity.setVisibility(View.VISIBLE);
			llContent.setVisibility(View.GONE);
		}
	}

	private void loadRefreshButton() {
		// The refresh button shows only while the two dates differ. saveInDB copies the available
		// date into the last date, so after a successful save the button hides on the next
		// refresh.
		int lastUpdateDate = currCity.getLastUpdateDate();
		int avaibleUpdate = currCity.getAvailableUpdateDate();
		if (lastUpdateDate==avaibleUpdate) {
			btnRefresh.setVisibility(View.GONE);
		} else {
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initVariables() {
		super.initVariables();

		// Used on the UI thread for reads. saveInDB opens its own adapter on the task thread.
		dbAdapter = new DBAdapter(this);

		btnMap = (Button) findViewById(R.id.btn_yp_types_map);
		btnMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_map_default"));
		btnMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));
		
		findViewById(R.id.btn_yp_types_list_selected).setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this,"btn_header_list_selected"));
		((Button)findViewById(R.id.btn_yp_types_list_selected)).setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarHilightedButtonTextColor"));

		tvCity = (TextView) findViewById(R.id.tv_yp_type_city);
		tvCity.setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		tvCity.setTextSize(ResourcesUtils.getFontSize(this, "tableHeaderTextFontSize"));
		((TextView)findViewById(R.id.tvYPTypesScreenCitiesChoose)).setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnRefresh.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_refresh"));

		((ImageView) findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this,"header_logo"));
		((LinearLayout)findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
		findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));

		// initialize the content layout for conditional display based of city selected or not
		llTypesList = (LinearLayout) findViewById(R.id.ll_yp_type_list);
		llNoCity = (LinearLayout) findViewById(R.id.ll_yp_types_no_city);
		llContent = (LinearLayout) findViewById(R.id.ll_yp_types_content);
		llHeaderButtons = (LinearLayout) findViewById(R.id.ll_yp_types_header_buttons);
		llimage = (LinearLayout) findViewById(R.id.llimage);

		// An empty City placeholder, so that refreshData and onResume can call getId and toString
		// before any city has been loaded.
		currCity = new City();
		typeList = new ArrayList<YellowPagesType>();
		subtypeMap = new HashMap<Long, ArrayList<YellowPagesSubtype>>();
	}

	/**
	 * This runs on the LoadCityDataTask background thread. All rows and the city update go through
	 * one transaction.
	 */
	private void saveInDB(Result result) {
		// A separate adapter, because this runs on the task thread while the field adapter serves
		// UI-thread reads.
		DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open();
		dbAdapter.beginTransaction();
		try {
			// first we save the new Types
			for (Type type : result.types) {
				YellowPagesType yellowPagesType = new YellowPagesType();

				yellowPagesType.setId(type.id);
				yellowPagesType.setTripsOnly(type.tripsOnly);
				yellowPagesType.setName(type.name);
				yellowPagesType.setAttributeName2(type.attributeName2);
				yellowPagesType.setAttributeName3(type.attributeName3);
				yellowPagesType.setAttributeName1(type.attributeName1);

				dbAdapter.saveType(yellowPagesType);
			}

			// then we save the new Subtypes
			for (SubType subtype : result.subTypes) {
				YellowPagesSubtype newSubtype = new YellowPagesSubtype();

				newSubtype.setId(subtype.subTypeId);
				newSubtype.setTypeId(subtype.typeId);
				newSubtype.setName(subtype.name);
				newSubtype.setTripsOnly(subtype.tripsOnly);
				newSubtype.setIconUrl(subtype.markerIcon);

				dbAdapter.saveSubType(newSubtype);
			}

			// then we save the new Points
			for (Place place : result.pois) {
				YellowPagesPlace newPlace = new YellowPagesPlace();

				newPlace.setId(place.id);
				// The boolean flag is stored as 1 or 0.
				if (place.tripsOnly == true) {
					newPlace.setTripOnly(1);
				} else {
					newPlace.setTripOnly(0);
				}
				newPlace.setName(place.name);
				newPlace.setAttributeValue2(place.attributeValue2);
				newPlace.setAttributeValue3(place.attributeValue3);
				newPlace.setAttributeValue1(place.attributeValue1);

				newPlace.setTypeId(place.typeid);
				newPlace.setSubtypeId(place.subtypeid);
				newPlace.setLat(place.lat);
				newPlace.setLon(place.lon);
				newPlace.setDescription(place.description);
				newPlace.setAddress(place.address);
				newPlace.setUrl(place.url);
				newPlace.setUpdatedOn(place.updatedOn);

				// The id arrives as a string, so a non-numeric value throws NumberFormatException
				// here. The catch below rethrows it, and the task then reports failure.
				newPlace.setCityId(Integer.valueOf(place.city_id));

				// Copies the images array into a new mutable list. A missing array makes
				// Arrays.asList throw, which fails the whole save.
				newPlace.setImageUrlList(new ArrayList<String>(Arrays.asList(place.images)));

				dbAdapter.savePOI(newPlace);
			}

			// we set the new version available of the city
			int updateDate = currCity.getAvailableUpdateDate();
			currCity.setLastUpdateDate(updateDate);
			dbAdapter.updateCity(currCity);
		} catch (Exception e) {
			e.printStackTrace();
			// the download counts as failed, so the city is fetched again
			throw new RuntimeException(e);
		} finally {
			// Ends the transaction and closes the adapter on both the success path and the failure
			// path.
			dbAdapter.endTransaction();
			dbAdapter.close();
		}
	}

	private void initListeners() {

		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("map_filter", FilterEnum.SHOW_ALL);

				ScreenGroup group = getParentActivity();
				group.addScreen(ActionScreen.MAP_SCREEN, bundle);
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCityData();
			}
		});
	}

	private void loadCityData() {
		// Without a connection nothing is started and no message is shown.
		if (Utils.checkInternetConnection(this)) {
			// The API key comes from the app entry that matches this package. The URL combines the
			// current language, the city id and that key.
			AppsUtil.App currentApp = AppsUtil.getAppByPackage(getPackageName());
			LoadCityDataTask loadCityDataTask = new LoadCityDataTask();
			if (currCity != null) {
				loadCityDataTask.execute(URLBuilder.createGetCityUrl(LocaleUtils.getCurrentLanguage(), currCity.getId(), currentApp.getApiKey()));
			}
		}
	}

	private void loadCityFromDB(long cityId) {
		dbAdapter.open();
		// Replaces currCity with the stored row, so later id comparisons and update dates refer to
		// it.
		this.currCity = dbAdapter.getCityById(cityId);
		dbAdapter.close();
	}

	private void loadUICityName() {
		tvCity.setText(currCity.getName());
	}

	private void loadTypesWithSubtypes() {
		// Both come from CachedData keyed by the city id. onPostExecute clears that cache, so new
		// data is read again after a download.
		typeList = CachedData.getTypeListByCityId(getApplicationContext(), currCity.getId());
		subtypeMap = CachedData.getSubtypeMapByCityId(getApplicationContext(), currCity.getId());
	}

	private void loadUIListWithTypes() {
		llTypesList.removeAllViews();
		// The type views are regenerated into the emptied container each time the city is loaded.
		chooseAdapter = new ChooseAdapter(this, llTypesList, typeList);
		chooseAdapter.generateViews();

		chooseAdapter.setOnItemClickListener(new ChooseAdapter.OnItemClickListener() {

			@Override
			public boolean onTouch(MotionEvent event, Object currObject) {
				// Touches go to the inherited scroller handling in types mode, along with the
				// subtype map.
				return onScrollerTouch(event, currObject, MODE_YELLOW_PAGES_TYPE, null, subtypeMap, null);
			}
			
			@Override
			public void onItemClick(Object object) {
				ScreenGroup group = getParentActivity();
				YellowPagesType currType = (YellowPagesType) object;
				// Looked up by type id in the map loaded alongside typeList. A type with zero or
				// several subtypes goes to the subtypes screen.
				ArrayList<YellowPagesSubtype> subtypeList = subtypeMap.get(currType.getId());

				Bundle bundle = new Bundle();
				bundle.putParcelable("type", currType);

				// a single subtype opens its places directly
				if (subtypeList.size() == 1) {
					bundle.putParcelable("subtype", subtypeList.get(0));
					bundle.putBoolean("show_subtype_title", false);
					group.addScreen(ActionScreen.POIS_SCREEN, bundle);
				} else {
					group.addScreen(ActionScreen.SUBTYPES_SCREEN, bundle);
				}
			}
		});
	}

	/**
	 * Takes the city URL as its only parameter and returns whether the download and save
	 * succeeded.
	 */
	private class LoadCityDataTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = getResources().getString(R.string.msg_progress_loading_dialog);
			// Built on the parent ScreenGroup's context and cannot be cancelled, so it blocks the
			// screen until onPostExecute.
			progressDialog = new ProgressDialog(getParentActivity());
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = true;
			// Try-with-resources closes the stream. A null stream, a parse error or the exception
			// rethrown by saveInDB all end with false.
			try (InputStream stream = Utils.connectRestApi(params[0])) {
				if (stream == null) {
					success = false;
					return success;
				} else {
					// stream the response straight into gson
					Gson gson = new Gson();
					// The top-level JSON object is read directly as a Result.
					Result object = gson.fromJson(new BufferedReader(new InputStreamReader(stream)), Result.class);

					saveInDB(object);
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// On both success and failure the placeholder city and the cleared cache let
			// refreshData rebuild the screen from the database.
			currCity = new City();
			CachedData.clearCache();
			refreshData();

			// The flag is set only on success, so a failed download is retried on the next
			// onResume. A failure shows a toast instead.
			if (result == true) {
				SharedPreferences.Editor editor = Datasource.getSharedPreferences(YellowPagesTypesScreen.this).edit();
				editor.putBoolean(isDataRetreivedKey, true);
				editor.commit();
			} else {
				Toast.makeText(YellowPagesTypesScreen.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * JSON PARSED MODEL
	 */

	public class ParsingObject {
		Object id, jsonrpc;
		Result result;
	}

	/**
	 * The shape Gson maps the response onto. Field names must match the JSON keys.
	 */
	public class Result {
		Type[] types;
		SubType[] subTypes;
		Place[] pois;
	}

	/**
	 * The private fields are read by saveInDB, which is allowed because it is the enclosing class.
	 */
	public class Type {
		private int id;
		private boolean tripsOnly;
		private String name;
		private String attributeName2;
		private String attributeName3;
		private String attributeName1;
	}

	public class SubType {
		private long subTypeId;
		private String name;
		private int typeId;
		private boolean tripsOnly;
		private String markerIcon;
	}

	public class Place {
		private int id;
		private String name;
		private String attributeValue2;
		private String attributeValue3;
		private String attributeValue1;
		private Object attributes;
		private long subtypeid;
		private int typeid;
		private double lat, lon;
		private String description;
		private String address;
		private String url;
		private String updatedOn;
		private String[] images;
		private boolean tripsOnly;
		/**
		 * Delivered as a string and converted to an int in saveInDB.
		 */
		private String city_id;
	}
}
