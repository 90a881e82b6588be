/*
 * Lists the places within a set distance of the device, for the current city. onCreate builds the
 * list, its header and the header buttons. Each onResume reloads the city id, the cached types and
 * subtypes and the City record, then registers a new location listener. Each position fix stores
 * the location, passes it to the adapter and starts a LoadPlacesTask, which queries the database
 * off the UI thread and then switches between the filled list and the no-places panel. onPause and
 * onDestroy remove the listeners, and the map button passes the cached types and subtypes to the
 * NEAR_ME_MAP screen.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.adapter.NearPlacesAdapter;
import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.manager.MyLocationManager;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NearMeScreen extends ScrollActivity {

	/**
	 * Each query replaces this list. The scroll listener reads its size as the item count.
	 */
	private ArrayList<YellowPagesPlace> placeList;
	private NearPlacesAdapter adapter;

	/**
	 * Each query opens the adapter and closes it in a finally block. The same instance is used
	 * from the UI thread in loadParams and from the task's worker thread.
	 */
	private DBAdapter dbAdapter;

	private City currCity;
	private Location currLocation;

	private LinearLayout llNoPlaces;
	private LinearLayout llimage;
	private LinearLayout llHeaderButtons;

	private Button ivMap;
	private View headerView;

	private MyLocationManager locManager;

	private ArrayList<YellowPagesType> typeList;

	private HashMap<Long , ArrayList<YellowPagesSubtype>> subtypeMap;

	/* Activity Lifecycle methods */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_me_screen);

		initVariables();
		initListeners();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// mSeekBar is inherited from ScrollActivity and is hidden again on every resume.
		mSeekBar.setVisibility(View.INVISIBLE);

		// Must run before setCityNameUI, since currCity comes from it. It stays null if the first
		// city lookup threw.
		loadParams();

		if(currCity != null)
			setCityNameUI();

		// A new manager is made on each resume because onPause removed the previous one's
		// listeners.
		locManager = new MyLocationManager(getParentActivity());
		locManager.defineLocationListeners(true);
		locManager.setOnPositionChangedListener(new MyLocationManager.OnPositionChangedListener(){
			@Override
			public void onPositionChanged(Location newLocation) {
				// Every fix starts a fresh query, each with its own progress dialog.
				currLocation = newLocation;

				adapter.setMyLocation(currLocation);

				LoadPlacesTask loadPlacesTask = new LoadPlacesTask();
				loadPlacesTask.execute();
			}
		});
	}	

	@Override
	protected void onPause(){	
		super.onPause();

		// Only removes listeners when a manager exists and still has them defined.
		if(locManager != null && locManager.areListenersDefined())
			locManager.removeLocationListeners();
	}

	@Override
	protected void onDestroy(){
		if(locManager != null && locManager.areListenersDefined())
			locManager.removeLocationListeners();

		super.onDestroy();
	}

	/* OnCreate methods */

	@Override
	public void initVariables(){

		// ScrollActivity's own setup runs first, before the list and fields below are bound.
		super.initVariables();

		placeList = new ArrayList<YellowPagesPlace>();
		dbAdapter = new DBAdapter(this.getApplicationContext());

		typeList = new ArrayList<YellowPagesType>();
		subtypeMap = new HashMap<Long, ArrayList<YellowPagesSubtype>>();

		// Inflated with no parent because the list adds it as a header view.
		headerView = getLayoutInflater().inflate(R.layout.header_view_sub, null);
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setTextSize(ResourcesUtils.getFontSize(this, "tableHeaderTextFontSize"));
		
		lv_cities = (ListView)findViewById(R.id.lv_near);
		// The header is added before setAdapter; older Android versions reject addHeaderView once
		// an adapter is set.
		lv_cities.addHeaderView(headerView);
		adapter = new NearPlacesAdapter(this);
		lv_cities.setAdapter(adapter);

		((TextView)this.findViewById(R.id.tvNearMeNoPlaces)).setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		
		llNoPlaces = (LinearLayout)findViewById(R.id.ll_near_me_no_places);
		llimage = (LinearLayout)findViewById(R.id.llimage);
		ivMap = (Button)findViewById(R.id.iv_near_me_map);
		ivMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_map_default"));
		ivMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));

		llHeaderButtons = (LinearLayout)findViewById(R.id.ll_near_me_header_buttons);

		this.findViewById(R.id.btn_near_me_list_selected).setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_list_selected"));
		((Button)this.findViewById(R.id.btn_near_me_list_selected)).setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarHilightedButtonTextColor"));

		((LinearLayout)this.findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
		
		this.findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));

		((ImageView)this.findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this, "header_logo"));
	}

	private void initListeners(){

		// The no-op listener makes the header clickable, so taps on it are consumed by this
		// listener.
		headerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});

		lv_cities.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view , int scrollState) {
				// The scroll indicator fades out once scrolling stops.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					fadeOut();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem , int visibleItemCount , int totalItemCount){
				mCanScrollBeHidden = false;

				// Passes the number of places, not totalItemCount. With 10 places, totalItemCount
				// is 11 because it counts the header view.
				onListScroll(placeList.size() , firstVisibleItem, visibleItemCount);
			}
		});

		lv_cities.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag fades the indicator in and lifting the finger fades it out. Returning
				// false lets the list still handle the event and scroll.
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					fadeIn();
				else if(event.getAction() == MotionEvent.ACTION_UP)
					fadeOut();

				return false;
			}
		});

		ivMap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();

				// NearMeMapScreen reads these keys back. Its getFilter returns NEAREST_PLACES
				// whatever map_filter holds.
				bundle.putParcelableArrayList("types", typeList);
				bundle.putSerializable("subtypes_hashmap", subtypeMap);
				bundle.putParcelable("map_filter", FilterEnum.PARTICULAR_SUBTYPE);

				ScreenGroup parentActivity = getParentActivity();
				parentActivity.addScreen(ActionScreen.NEAR_ME_MAP , bundle);
			}
		});
	}

	private void loadPlaces() {
		dbAdapter.open();

		try {
			// Same query as LoadPlacesTask, run on the calling thread. If it throws, placeList
			// keeps its previous contents.
			placeList = dbAdapter.getNearestPlaces(currCity.getId() , currLocation, GlobalParams.NEAR_ME_MAX_DISTANCE, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbAdapter.close();
		}

		// An empty result switches to the warning panel; otherwise the list is refilled.
		if(placeList.isEmpty())
			noPlaces();

		else
			setAdapter();
	}	

	/* OnResume methods */

	private void loadParams(){

		long currCityId = Datasource.getCurrentCityId(this);

		// The adapter is told the current city on every resume, before any places are loaded.
		adapter.setCurrCityId(currCityId);

		// The type and subtype data come from the CachedData singleton, keyed by city id.
		CachedData cachedData = CachedData.getInstance();
		typeList = cachedData.getTypeListByCityId(getApplicationContext() , currCityId);
		subtypeMap = cachedData.getSubtypeMapByCityId(getApplicationContext() , currCityId);

		dbAdapter.open();
		try{
			currCity = dbAdapter.getCityById(currCityId);
		}catch(Exception e){
			e.printStackTrace();
			// The finally block still closes the adapter after this return. currCity then keeps
			// its previous value.
			return;
		}finally{
			dbAdapter.close();
		}
	}

	/* Utility methods */

	private void setCityNameUI(){
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setText(currCity.getName());
	}

	/**
	 * There are no places to display in the List and in the Map ===>
	 * make the App not pretty... but at least there is a warning
	 */
	private void noPlaces(){
		// Hides the list and the header buttons, centres the image and disables the map button.
		lv_cities.setVisibility(View.GONE);
		llNoPlaces.setVisibility(View.VISIBLE);
		llHeaderButtons.setVisibility(View.GONE);
		llimage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		ivMap.setEnabled(false);
	}

	/**
	 * Places exists!!!
	 * fill up the adapter and change some UI
	 */
	private void setAdapter(){
		// Undoes every change noPlaces makes, then clears the adapter and adds each place in the
		// order the query returned them.
		lv_cities.setVisibility(View.VISIBLE);
		llNoPlaces.setVisibility(View.GONE);
		llHeaderButtons.setVisibility(View.VISIBLE);
		llimage.setGravity(Gravity.RIGHT);
		ivMap.setEnabled(true);

		adapter.clear();
		for(YellowPagesPlace yp : placeList)
			adapter.add(yp);
	}

	/* Inner Classes */

	/**
	 * Get the near places
	 *
	 */
	private class LoadPlacesTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog progressDialog;

		protected void onPreExecute() {
			String msg =getResources().getString(R.string.msg_progress_loading_dialog);

			// The hosting ScreenGroup is used as the dialog's context.
			progressDialog = new ProgressDialog(getParentActivity());
			progressDialog.setMessage(msg);
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(Void... params) {

			// Runs on a worker thread. AsyncTask makes the assignment to placeList visible to
			// onPostExecute on the UI thread.
			dbAdapter.open();
			try{
				placeList = dbAdapter.getNearestPlaces(currCity.getId(), currLocation, GlobalParams.NEAR_ME_MAX_DISTANCE, null);
			}catch(Exception e){
				e.printStackTrace();
				// On failure placeList is unchanged, and onPostExecute still runs and shows the
				// previous results or the warning panel.
				return null;
			}finally{
				dbAdapter.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if(placeList.isEmpty()){
				noPlaces();

			}else{
				setAdapter();
			}

			// Dismissed only after the list or the warning panel has been shown.
			progressDialog.dismiss();

			super.onPostExecute(result);
		}
	}
}
