/*
 * Shows places from the local database on an osmdroid map, filtered by type, by subtype and, when
 * subclasses enable it, by distance from the user's position. Subclasses supply the map, the
 * filter button and panel, the type and subtype data, and the starting filter. Creation sets up
 * state, then either waits for a first location fix or goes straight to setting filter flags,
 * building the panel adapter and loading. Each load first downloads any missing subtype icons in
 * an AsyncTask, then queries places on a worker thread, and a Handler draws them as one overlay
 * per subtype. Closing the filter panel reloads only when the chosen ids or distance differ from
 * the active ones.
 */
package com.brivevo.ctplib.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.overlay.IOverlayItemListener;
import com.brivevo.ctplib.overlay.MyItemizedOverlay;
import com.brivevo.ctplib.overlay.PlaceOverlayItem;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;
import com.brivevo.ctplib.view.FilterPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public abstract class MapFilterActivity extends BasicMapActivity {

	/**
	 * Type and subtype ids used by the last load; onPanelHide compares the panel's new selection
	 * against these two lists.
	 */
	private ArrayList<Long> activeTypeIdList;
	private ArrayList<Long> activeSubtypeIdList;
	/**
	 * Stays null until the first location fix; loadPlaces passes it to the filtered query, and
	 * drawPlacesOnMap reads it when distance control is on.
	 */
	private Location myLocation = null;
	protected FilterPanel filterPanel;
	
	private MapView mapView;
	private DBAdapter dbAdapter;
	private ArrayList<YellowPagesType> typeList;
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;
	/**
	 * One overlay per subtype id, emptied and refilled on every draw, so markers of the same
	 * subtype share one overlay.
	 */
	private HashMap<Long, MyItemizedOverlay> itemOverlayMap;
	
	private MyLocationOverlay myLocationOverlay;
	private Button ivFilterButton;
	private ProgressDialog pdFindCurrLocation;
	private ProgressDialog pdLoadDrawPlaces;
	private ProgressDialog pdDownloadIcons;
	
	private ArrayList<YellowPagesPlace> placeList;
	private Resources resources;
	/**
	 * NEAR_ME_MAX_DISTANCE when distance control is on, -1.0 otherwise; it is passed unchanged to
	 * getPOIListByFilters.
	 */
	private double activeDistance;
	private boolean showDistControl;
	private IMapController mc;
	private FilterEnum currFilter;
	
	/**
	 * Message what is 1 on success and 0 when the query threw; on 0 the list is empty, so the map
	 * is cleared before the error notification.
	 */
	private Handler finishLoadPlaces = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideLoadDrawPlacesProgress();
			drawPlacesOnMap();
			if (msg.what == 0) {
				Utils.showNotification(MapFilterActivity.this, resources.getString(R.string.error_load_places));
			}
		}
	};
	
	/**
	 * Sent once, from the first-fix callback, to run the setup that realOnCreate deferred.
	 */
	private Handler finishFindLocation = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideFindLocProgress();
			initFilterAndLoadPlaces();
		}
	};
	
	@Override
	protected void realOnCreate() {
		super.realOnCreate();
		initVariables();
		initListeners();
		// With distance control, loading waits for a fix, so myLocation is set before the query
		// uses it and before drawPlacesOnMap dereferences it.
		if (showDistControl) {
			addMyLocationOverlay();
		}else{
			initFilterAndLoadPlaces();
		}
	}
	
	/**
	 * Flags on typeList and subtypeMap must be set before the panel adapter is built from them,
	 * and firstLoad then reads the active ids back from the panel.
	 */
	private void initFilterAndLoadPlaces() {
		changeTypeSubtypeFilterValues();
		filterPanel.showDistanceControl(showDistControl);
		generateFilterAdapter();
		firstLoad();
	}
	
	@Override
	protected void onDestroy() {
		// The location overlay exists only when distance control was on; disabling it stops
		// location updates.
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
		super.onDestroy();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void initVariables(){
		typeList = getTypeList();
		subtypeMap = getSubtypeMap();		
		dbAdapter = new DBAdapter(this);
		
		resources = getResources();
		
		activeTypeIdList = new ArrayList<Long>();
		activeSubtypeIdList = new ArrayList<Long>();
		
		placeList = new ArrayList<YellowPagesPlace>();
		
		currFilter = getFilter();
		showDistControl = showDistanceControl();
		itemOverlayMap = new HashMap<Long, MyItemizedOverlay>();
		if (showDistControl) {
			activeDistance = GlobalParams.NEAR_ME_MAX_DISTANCE;
		}else{
			activeDistance = -1.0d;
		}
		
		ivFilterButton = getMapFilterButton();
		ivFilterButton.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_filter"));
		mapView = getMapView();
		mc = mapView.getController();
		
		filterPanel = getFilterPanel();
		
		// The dialogs use the parent activity as their context and cannot be cancelled, so each
		// stays up until its matching hide method runs.
		pdFindCurrLocation = new ProgressDialog(getParent());
		pdFindCurrLocation.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdFindCurrLocation.setIndeterminate(true);
		pdFindCurrLocation.setMessage(resources.getString(R.string.pd_find_curr_position));
		pdFindCurrLocation.setCancelable(false);
		
		pdLoadDrawPlaces = new ProgressDialog(getParent());
		pdLoadDrawPlaces.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdLoadDrawPlaces.setIndeterminate(true);
		pdLoadDrawPlaces.setMessage(resources.getString(R.string.pd_draw_places));
		pdLoadDrawPlaces.setCancelable(false);
		
		pdDownloadIcons = new ProgressDialog(getParent());
		pdDownloadIcons.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdDownloadIcons.setIndeterminate(true);
		pdDownloadIcons.setMessage(getResources().getString(R.string.pd_subtypes_get_icons));
		pdDownloadIcons.setCancelable(false);
	}
	
	protected abstract Button getMapFilterButton();
	
	protected abstract FilterPanel getFilterPanel();
	
	protected abstract ArrayList<YellowPagesType> getTypeList();
	
	protected abstract HashMap<Long, ArrayList<YellowPagesSubtype>> getSubtypeMap();
	
	private void initListeners(){
		ivFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (filterPanel.isVisible()){
					filterPanel.hide();
				} else {
					filterPanel.show();
				}
			}
		});
		
		filterPanel.setOnPanelHideListener(new FilterPanel.OnPanelHideListener() {
			
			@Override
			public void onPanelHide(ArrayList<Long> currActiveTypeIdList, ArrayList<Long> currActiveSubtypeIdList, double currActiveDistance) {
				// Reloads when the distance differs, when a list size differs, or when an active
				// list lacks one of the new ids. For example, active types [1,2] and new types
				// [2,1] give equal sizes and containsAll true, so nothing reloads; new types [1,3]
				// fail containsAll and trigger a reload.
				int actTypesSize = activeTypeIdList.size();
				int actSubtypesSize = activeSubtypeIdList.size();
				
				int currActTypesSize = currActiveTypeIdList.size();
				int currActSubtypesSize = currActiveSubtypeIdList.size();
				
				boolean needReload = false;
				
				if (activeDistance != currActiveDistance) {
					needReload = true;
				}else if (actTypesSize != currActTypesSize || actSubtypesSize != currActSubtypesSize) {
					needReload = true;
				}else if (!activeTypeIdList.containsAll(currActiveTypeIdList) || 
						!activeSubtypeIdList.containsAll(currActiveSubtypeIdList)) {
					needReload = true;
				}
				if (needReload) {
					// The panel's lists are kept by reference and become the active selection for
					// the next load.
					activeTypeIdList = currActiveTypeIdList;
					activeSubtypeIdList = currActiveSubtypeIdList;
					activeDistance = currActiveDistance;
					loadPlacesAndIcons();
				}
			}
		});
	}
	
	/**
	 * SHOW_ALL sets every type's flag to false; the three PARTICULAR filters set flags around the
	 * current type and, for subtype and POI, the current subtype. Any other filter value leaves
	 * the flags as they are.
	 */
	private void changeTypeSubtypeFilterValues() {
		if (currFilter == FilterEnum.SHOW_ALL) { 
			changeAllFilterToTrue();
		}
		if (currFilter == FilterEnum.PARTICULAR_TYPE || currFilter == FilterEnum.PARTICULAR_SUBTYPE
				|| currFilter == FilterEnum.PARTICULAR_POI) {
			
			long currTypeId = getCurrTypeId();
			
			changeTypeFilterValueToTrue(currTypeId);
			
			if (currFilter == FilterEnum.PARTICULAR_SUBTYPE || currFilter == FilterEnum.PARTICULAR_POI) {	
				changeSubtypeFilterValueToTrue(currTypeId, getCurrSubtypeId());
			}
		}
	}
	
	protected abstract long getCurrTypeId();
	
	protected abstract long getCurrSubtypeId();
	
	protected abstract long getCurrPOIId();
	
	/**
	 * The matching type gets false and every other type gets true. Example: ids 3, 5 and 7 with
	 * typeId 5 give true, false, true.
	 */
	private void changeTypeFilterValueToTrue(long typeId) {
		int typesLength = typeList.size();
		for (int i = 0; i < typesLength; i++) {
			YellowPagesType currType = typeList.get(i);
			if (currType.getId() != typeId) {
				currType.setFilter(true);
			}else{
				currType.setFilter(false);
			}
		}
	}
	
	private void changeAllFilterToTrue() {
		int typesLength = typeList.size();
		for (int i = 0; i < typesLength; i++) {
			YellowPagesType currType = typeList.get(i);
			currType.setFilter(false);
		}
	}
	
	/**
	 * A typeId of -1 changes nothing. When the map has no list for the type, subtypesLength stays
	 * 0 and the loop is skipped. Only the subtypes under that one type are touched.
	 */
	private void changeSubtypeFilterValueToTrue(long typeId, long subtypeId) {
		int subtypesLength = 0;
		
		if (typeId != -1) {
			ArrayList<YellowPagesSubtype> subtypeList = subtypeMap.get(typeId);
			if (subtypeList != null) {
				subtypesLength = subtypeList.size();
			}
			for (int i = 0; i < subtypesLength; i++) {
				YellowPagesSubtype currSubtype = subtypeList.get(i);
				if (currSubtype.getId() != subtypeId) {
					currSubtype.setFilter(true);
				}else{
					currSubtype.setFilter(false);
				}
			}
		}		
	}
	
	private void generateFilterAdapter(){
		filterPanel.generateFilterAdapter(typeList, subtypeMap);
	}
	
	private void firstLoad(){
		// For PARTICULAR_POI both lists are left empty, which makes loadPlaces take its single-POI
		// branch.
		if (currFilter != FilterEnum.PARTICULAR_POI) {
			activeTypeIdList = filterPanel.getActiveTypeIdList();
			activeSubtypeIdList = filterPanel.getActiveSubtypeIdList(activeTypeIdList);
		}else{
			activeTypeIdList = new ArrayList<Long>();
			activeSubtypeIdList = new ArrayList<Long>();
		}
		loadPlacesAndIcons();
	}
	
	/**
	 * Maps each active subtype id that has no stored icon to its icon URL. The map is empty when
	 * no subtype is active or every icon is stored. If an exception occurs, the scan stops and the
	 * partial map is returned, and the database is closed in the finally block either way.
	 */
	private HashMap<Long, String> getUnsavedIcons(){
		HashMap<Long, String> urlMap = new HashMap<Long, String>();
		int actSubtypeIdsSize = activeSubtypeIdList.size();
		if (actSubtypeIdsSize > 0) {
			dbAdapter.open();
			try{
				for (int i = 0; i < actSubtypeIdsSize; i++) {
					Long currId = activeSubtypeIdList.get(i);
					if (!dbAdapter.hasSubtypeIcon(currId)) {
						urlMap.put(currId, dbAdapter.getSubtypeIconUrl(currId));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				dbAdapter.close();
			}
		}
		return urlMap;
	}
	
	/**
	 * Shows a spinner on the UI thread, downloads each URL in the background and stores the image
	 * under its subtype id, then hides the spinner and loads places. An exception skips the
	 * remaining downloads, but loading still goes ahead; places without an icon get ic_pin in
	 * addOverlay.
	 */
	private class DownloadSaveSubtypeIcTask extends AsyncTask<HashMap<Long, String>, Void, Void>{		
		@Override
		protected void onPreExecute() {			
			showDownloadIconsProgress();
		}

		@Override
		protected Void doInBackground(HashMap<Long, String>... params) {
			HashMap<Long, String> urlMap = params[0];
			Set<Long> keys = urlMap.keySet();
			Iterator<Long> iter = keys.iterator();
			
			dbAdapter.open();
			try{
				while (iter.hasNext()) {
					Long currId = iter.next();
					dbAdapter.updateSubtypeIcon(currId, Utils.simpleDownloadImageFromWeb(urlMap.get(currId)));
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				dbAdapter.close();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			hideDownloadIconsProgress();
			loadPlaces();
		}
		
	}
	
	/**
	 * Every load, the first and each panel-driven reload, goes through here, so icons are
	 * downloaded before places are drawn.
	 */
	private void loadPlacesAndIcons(){
		HashMap<Long, String> urlMap = getUnsavedIcons();
		
		if (urlMap.isEmpty()) { //no icons needs to be downloaded, places will be loaded
			loadPlaces();
		}else{ //icons will be downloaded and then places will be loaded
			DownloadSaveSubtypeIcTask task = new DownloadSaveSubtypeIcTask();
			// doInBackground takes varargs, so the one map is wrapped in an array and read back as
			// params[0].
			task.execute(new HashMap[]{urlMap});
		}
	}
	
	private void loadPlaces(){
		Thread loadPlacesThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				int result = 1;
				dbAdapter.open();
				try{
					// This branch runs only when firstLoad left both id lists empty for
					// PARTICULAR_POI, so a later panel change with any type or subtype selected
					// switches to the filtered query. The POI goes first, followed by the nearest
					// places within 1000 of its position; both branches replace placeList.
					if (currFilter == FilterEnum.PARTICULAR_POI && activeTypeIdList.isEmpty() && activeSubtypeIdList.isEmpty()) {						
						placeList = new ArrayList<YellowPagesPlace>();
						YellowPagesPlace yellowPagesPlace = dbAdapter.getPOIById(getCurrPOIId());
						if (yellowPagesPlace != null) {							
							placeList.add(yellowPagesPlace);
							Location location = new Location("");
							location.setLatitude(yellowPagesPlace.getLat());
							location.setLongitude(yellowPagesPlace.getLon());
							placeList.addAll(dbAdapter.getNearestPlaces(yellowPagesPlace.getCityId(), location, 1000d, "11"));
						}
					}else{
						// The filtered query is limited to the current city and receives
						// myLocation, which is null when distance control is off.
						final long currCityId = Datasource.getCurrentCityId(MapFilterActivity.this);
						placeList = dbAdapter.getPOIListByFilters(currCityId, activeTypeIdList, activeSubtypeIdList, activeDistance, myLocation);
					}
				}catch(Exception e){
					e.printStackTrace();
					placeList = new ArrayList<YellowPagesPlace>();
					result = 0;
				}finally{
					dbAdapter.close();
				}
				// The Handler was built on the thread that created the activity, so
				// drawPlacesOnMap runs there rather than on this worker thread; when the query
				// threw, it clears the map and says so.
				finishLoadPlaces.sendEmptyMessage(result);
			}
		});
		// The spinner is shown before the thread starts, so the Handler's dismiss cannot arrive
		// before the show.
		showLoadDrawPlacesProgress();
		loadPlacesThread.start();
	}
	
	/**
	 * Rebuilds the map from placeList: it removes all overlays, puts back the location overlay so
	 * the position marker survives, and then adds one marker per place.
	 */
	private void drawPlacesOnMap(){
		int placeLength = placeList.size();
		
		mapView.getOverlays().clear();
		itemOverlayMap.clear();
		mapView.invalidate();
		
		if (myLocationOverlay != null) {
			mapView.getOverlays().add(myLocationOverlay);
		}
		
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		
		for (int i = 0; i < placeLength; i++) {
			GeoPoint geoPoint = new GeoPoint(placeList.get(i).getLat(), placeList.get(i).getLon());
			addOverlay(placeList.get(i), geoPoint);
			int lat = geoPoint.getLatitudeE6();
            int lon = geoPoint.getLongitudeE6(); 
            maxLat = Math.max(lat, maxLat); 
            minLat = Math.min(lat, minLat); 
            maxLon = Math.max(lon, maxLon); 
            minLon = Math.min(lon, minLon);
            
            // Without distance control the map is centred on the first place; with it, on the
            // user's fix once zoomed below.
            if (i == 0 && !showDistControl) {
            	mc.setCenter(geoPoint);
			}
		}
		System.out.println("currFilter " + currFilter);
		// Zoom 14 for every filter except PARTICULAR_POI, which keeps the current zoom.
		if (currFilter != FilterEnum.PARTICULAR_POI) {
			mc.setZoom(14);
		}
		// Zooming stops the scroll that animateTo started on the first fix.
		if (showDistControl) {
			// myLocation is set here, because with distance control a load only starts after the
			// first fix has stored it.
			mc.setCenter(new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude()));
		}
	}
	
	/**
	 * The first place seen for a subtype is passed to that subtype's new overlay; each later place
	 * of the subtype only adds an item to it.
	 */
	private void addOverlay(YellowPagesPlace place, GeoPoint geoPoint){
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		if (!itemOverlayMap.containsKey(place.getSubtypeId())) {
			MyItemizedOverlay currItemOverlay = new MyItemizedOverlay(
					place,
					MapFilterActivity.this, 
					new ItemizedIconOverlay.OnItemGestureListener<PlaceOverlayItem>() {						
						@Override
						public boolean onItemSingleTapUp(int index, PlaceOverlayItem item) {
							Context mContext = mapView.getContext();
							Toast toast = Toast.makeText(mContext, item.getTitle(), Toast.LENGTH_LONG);
							toast.show();
							return true;
						}
						
						@Override
						public boolean onItemLongPress(int index, PlaceOverlayItem item) {
							return false;
						}
					}, mapView,
					new IOverlayItemListener() {						
						@Override
						public void onClickDescription(PlaceOverlayItem item) {
							// A null item shows a generic error instead of opening the
							// description.
							if (item != null) {
								showDescription(item.getPlace());
							} else {
								Toast.makeText(getApplicationContext(), "Unknown error occurred", Toast.LENGTH_SHORT).show();
							}
							
						}
					});
			itemOverlayMap.put(place.getSubtypeId(), currItemOverlay);
			mapOverlays.add(currItemOverlay);
		}		
		
		MyItemizedOverlay mItemizedOverlay = itemOverlayMap.get(place.getSubtypeId());
		
		PlaceOverlayItem overlayItem = new PlaceOverlayItem(
				place, place.getName(), null, geoPoint);
		
		Drawable icon = null;
		
		// The database is opened around the icon lookup; when the lookup returns null or throws,
		// the ic_pin drawable is used instead.
		try{
			dbAdapter.open();
			icon = Utils.getSubtypeIcon(MapFilterActivity.this, place, getPackageName());
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbAdapter.close();
		}
		
		if (icon == null) {
			icon = ResourcesUtils.getResourceDrawable(MapFilterActivity.this, "ic_pin");
		}
		
		overlayItem.setMarker(icon);
		
		mItemizedOverlay.addOverlay(overlayItem);
		
		// The map is invalidated after every place, so it redraws once per marker.
		mapView.invalidate();
	}
	
	public abstract void showDescription(YellowPagesPlace place);
	
	/**
	 * Turns on location tracking, registers the first-fix callback, adds the position overlay and
	 * blocks the screen with a spinner until the fix arrives.
	 */
	private void addMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.runOnFirstFix(new Runnable() {			
			@Override
			public void run() {
				myLocation = myLocationOverlay.getLastFix();					
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fix is converted to integer microdegrees for GeoPoint; for example,
						// latitude 45.5 becomes 45500000.
						mc.animateTo(new GeoPoint((int)(myLocation.getLatitude()*1E6), (int)(myLocation.getLongitude()*1E6)));
					}
				});
				// runOnFirstFix runs this on a thread of its own, so the map moves and setup
				// continues on the UI thread.
				finishFindLocation.sendEmptyMessage(1);
			}
		});
		mapView.getOverlays().add(myLocationOverlay);
		showFindLocProgress();
	}
	
	/**
	 * Read once in initVariables; it decides between waiting for a fix and loading at once.
	 */
	protected abstract boolean showDistanceControl();
	
	private void showFindLocProgress(){
		pdFindCurrLocation.show();
	}
	
	private void hideFindLocProgress(){
		pdFindCurrLocation.dismiss();
	}
	
	private void showLoadDrawPlacesProgress() {
		pdLoadDrawPlaces.show();
	}
	
	private void hideLoadDrawPlacesProgress() {
		pdLoadDrawPlaces.dismiss();
	}
	
	private void showDownloadIconsProgress() {
		pdDownloadIcons.show();
	}
	
	private void hideDownloadIconsProgress() {
		pdDownloadIcons.dismiss();
	}
	
	protected abstract FilterEnum getFilter();
}
