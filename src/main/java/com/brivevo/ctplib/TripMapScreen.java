/*
 * Shows a trip on an osmdroid map, with a numbered pin for each visit the DateVisitGenerator
 * returns and two text switchers that step through dates and visits while panning the map.
 * onCreate builds the views, reads the trip, loads the city's place types and subtypes from the
 * database, then turns on a location overlay behind a blocking progress dialog. The first location
 * fix, or the dialog's cancel button, posts to a handler that closes the dialog, fills the filter
 * panel, selects the first date and draws the pins. Hiding the filter panel pushes the chosen ids
 * into the generator and redraws the pins.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brivevo.ctplib.activity.BasicMapActivity;
import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.model.DateVisitGenerator;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.overlay.NumberItemizedOverlay;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;
import com.brivevo.ctplib.view.FilterPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public class TripMapScreen extends BasicMapActivity{

	private DBAdapter dbAdapter;
	private Trip currTrip;
	private DateVisitGenerator dvGenerator;
	private TextSwitcher tSwitchDate, tSwitchVisit;
	private Date currDate;
	private TripVisit currVisit;
	private ImageView ivPreviousDate, ivNextDate, ivPreviousVisit, ivNextVisit;
	private Button ivList, ivFilter;
	
	private FilterPanel filterPanel;
	private ArrayList<YellowPagesType> typeList;
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;
	
	private Resources resources;
	private String msgFindLocation;
	private ProgressDialog pd;
	
	private Bitmap pinBackground;
	private MyLocationOverlay myLocationOverlay;
	
	/**
	 * Created during field setup, so handleMessage runs on the thread that built the activity.
	 * This lets the first-fix callback and the cancel button share one path into view updates. The
	 * message's 'what' value is ignored.
	 */
	private Handler finFindCurrLocHandler=new Handler(){
		public void handleMessage(Message msg){
			hideProgress();
			initFilterAndFirstDate();
			drawPlacesOnMap();
		}
	};
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.trip_map_screen);		
		initVariables();		
		setTextSwitchersSettings();
		loadParamsFromBundle();
		dvGenerator=new DateVisitGenerator(currTrip);
		initListeners();
		loadTypesWithSubtypesFromDB();
		realOnCreate();
		addMyLocationOverlay();
	}
	
	private void initFilterAndFirstDate(){
		filterPanel.generateFilterAdapter(typeList, subtypeMap);
		nextDate();
	}

	@Override
	protected void onDestroy() {
		// The overlay is only assigned at the end of onCreate, so it can still be null here.
		// Disabling it stops location updates once the screen goes away.
		if(myLocationOverlay!=null)
			myLocationOverlay.disableMyLocation();
		super.onDestroy();
	}

	private void initVariables() {
		dbAdapter=new DBAdapter(getApplicationContext());
		typeList=new ArrayList<YellowPagesType>();
		subtypeMap=new HashMap<Long, ArrayList<YellowPagesSubtype>>();
		resources=getResources();
		msgFindLocation=resources.getString(R.string.pd_find_curr_position);
		
		((ImageView) findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this, "header_logo"));
		
		// set buttons
		ivList=(Button)findViewById(R.id.iv_trip_map_list);
		ivList.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_list_default"));
		ivList.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(),"navbarButtonTextColor"));
		findViewById(R.id.iv_trip_map_map).setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_map_selected"));
		((Button) findViewById(R.id.iv_trip_map_map)).setTextColor(ResourcesUtils.getTextColor(getApplicationContext(),"navbarHilightedButtonTextColor"));
		ivFilter=(Button) findViewById(R.id.iv_trip_map_filter);
		ivFilter.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_filter"));
		ivFilter.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(),"navbarButtonTextColor"));
		
		filterPanel=(FilterPanel) findViewById(R.id.filter_panel_trip_map);
		
		
		ivNextDate= (ImageView) findViewById(R.id.iv_trip_map_date_right);
		Drawable rightArrowDrawable=ResourcesUtils.getResourceDrawable(this, "btn_right_arrow");
		ivNextDate.setImageDrawable(rightArrowDrawable);
		ivPreviousDate=(ImageView) findViewById(R.id.iv_trip_map_date_left);
		Drawable leftArrowDrawable=ResourcesUtils.getResourceDrawable(this, "btn_left_arrow");
		ivPreviousDate.setImageDrawable(leftArrowDrawable);
		
		ivNextVisit=(ImageView) findViewById(R.id.iv_trip_map_poi_right);
		ivNextVisit.setImageDrawable(rightArrowDrawable);
		ivPreviousVisit=(ImageView) findViewById(R.id.iv_trip_map_poi_left);
		ivPreviousVisit.setImageDrawable(leftArrowDrawable);
		
		tSwitchDate=(TextSwitcher) findViewById(R.id.tswitch_trip_map_date);
		tSwitchVisit=(TextSwitcher) findViewById(R.id.tswitch_trip_map_poi);
		
		int mainShadowColor=ResourcesUtils.getBGColor(this, "navbarSeparatorColor");  
		
		((LinearLayout) findViewById(R.id.llMainShadow1)).setBackgroundColor(mainShadowColor);
		((LinearLayout) findViewById(R.id.llMainShadow2)).setBackgroundColor(mainShadowColor); 
		((LinearLayout) findViewById(R.id.llMainShadow3)).setBackgroundColor(mainShadowColor);
		
		findViewById(R.id.llHeader1).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		findViewById(R.id.llHeader2).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		findViewById(R.id.llHeader3).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		
		// Built on the parent activity, which getParentActivity casts to ScreenGroup. It cannot be
		// cancelled, so only this button or a location fix dismisses it.
		pd=new ProgressDialog(getParent());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setButton(resources.getString(R.string.lskCancelTitle), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Sends the same message as a first fix, so the screen carries on without a
				// location, then stops listening for one.
				finFindCurrLocHandler.sendEmptyMessage(1);
				myLocationOverlay.disableMyLocation();
			}
		});
		
		// Loaded once and passed to every numbered pin drawn in addOverlay.
		pinBackground=ResourcesUtils.getDrawableBitmap(this, "ic_pin");
	}
	
	private void setTextSwitchersSettings() {
		// set text switchers factory
		tSwitchDate.setFactory(new TextSwitcherFactory(18));
		tSwitchDate.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        tSwitchDate.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        tSwitchVisit.setFactory(new TextSwitcherFactory(16));
        tSwitchVisit.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        tSwitchVisit.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	}

	private void loadParamsFromBundle(){
		// Requires a "trip" Parcelable extra. Without extras, getExtras() returns null and this
		// line throws.
		currTrip=getIntent().getExtras().getParcelable("trip");
	}
	
	private void initListeners() {
		filterPanel.setOnPanelHideListener(new FilterPanel.OnPanelHideListener() {
			// Applies the selected type and subtype ids to the generator and redraws every pin. It
			// then calls nextDate, which changes nothing when the generator reports no next date.
			public void onPanelHide(ArrayList<Long> activeTypeIdList,ArrayList<Long> activeSubtypeIdList, double minDistance) {
				dvGenerator.setFilter(activeTypeIdList, activeSubtypeIdList);
				drawPlacesOnMap();
				nextDate();
			}
		});
		
		ivList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves the map by asking the parent ScreenGroup to destroy this activity.
				getParentActivity().destroyActivity();
			}
		});
		
		ivFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(filterPanel.isVisible())
					filterPanel.hide();
				else
					filterPanel.show();
			}
		});
		
		ivNextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextDate();
			}
		});
		
		ivPreviousDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousDate();
			}
		});
		
		ivNextVisit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextVisit();
			}
		});
		
		ivPreviousVisit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousVisit();
			}
		});
	}
	
	/**
	 * Both queries are scoped to the trip's city, and each type costs one subtype query. For
	 * example, 3 types mean 4 queries, giving subtypeMap 3 entries keyed by type id. The
	 * connection stays open across the whole loop and is closed once at the end.
	 */
	private void loadTypesWithSubtypesFromDB(){
		dbAdapter.open();
		typeList=dbAdapter.getTypeList(currTrip.getCity().getId());
		int typesLength=typeList.size();
		for(int i=0; i<typesLength; i++){
			long currTypeId=typeList.get(i).getId();
			subtypeMap.put(currTypeId, dbAdapter.getSubtypeList(currTypeId, currTrip.getCity().getId()));
		}
		dbAdapter.close();
	}
	
	private void addMyLocationOverlay() {
		MapView mapView=getMapView();
		myLocationOverlay=new MyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		// Registers a one-shot callback for the first fix. Its work is posted to
		// finFindCurrLocHandler rather than done here.
		myLocationOverlay.runOnFirstFix(new Runnable(){
			public void run() {
				finFindCurrLocHandler.sendEmptyMessage(1);
			}
		});
		mapView.getOverlays().add(myLocationOverlay);
		// Shown after the overlay is registered, so it stays up until the first fix arrives or the
		// user presses cancel.
		showFindCurrLocProgress();
	}

	/**
	 * Changing the date also calls nextVisit, so the label and map move to a visit of the new
	 * date. Nothing happens at the last date.
	 */
	private void nextDate(){
		if(dvGenerator.hasNextDate()){
			currDate=dvGenerator.getNextDate();
			setDate();
			nextVisit();
		}
	}
	
	private void previousDate(){
		if(dvGenerator.hasPreviousDate()){
			currDate=dvGenerator.getPreviousDate();
			setDate();
			// Calls nextVisit, not previousVisit, even when stepping backwards. It relies on where
			// the generator positions its visit cursor after a date change.
			nextVisit();		
		}
	}
	
	private void setDate(){
		// Date.getDate() is the day of the month and getMonth() is zero-based, hence the +1. For 5
		// March, this passes 5 and 3 to convertNumToStr and joins the results with "/".
		String strDate=Utils.convertNumToStr(currDate.getDate())+"/"+Utils.convertNumToStr(currDate.getMonth() + 1);
		tSwitchDate.setText(strDate);

		// INVISIBLE rather than GONE keeps the arrow's space, so the label does not shift when an
		// arrow disappears at either end.
		if(dvGenerator.hasNextDate())
			ivNextDate.setVisibility(ImageView.VISIBLE);
		else
			ivNextDate.setVisibility(ImageView.INVISIBLE);
		
		if(dvGenerator.hasPreviousDate())
			ivPreviousDate.setVisibility(ImageView.VISIBLE);
		else
			ivPreviousDate.setVisibility(ImageView.INVISIBLE);
	}
	
	private void nextVisit(){
		if(dvGenerator.hasNextVisit()){
			currVisit=dvGenerator.getNextVisit();
			setVisit();
		}
	}
	
	private void previousVisit(){
		if(dvGenerator.hasPreviousVisit()){
			currVisit=dvGenerator.getPreviousVisit();
			setVisit();
		}
	}
	
	private void setVisit(){		
		// set map to the center of current visit
		IMapController mc = getMapController();		
		YellowPagesPlace currPlace=currVisit.getPlace();
		// The osmdroid int GeoPoint constructor takes microdegrees, and the cast truncates. For
		// example, latitude 50.0614 becomes 50061400.
		mc.animateTo(new GeoPoint((int)(currPlace.getLat() * 1E6), (int)(currPlace.getLon() * 1E6)));
						
		// show current visit index and place name
		tSwitchVisit.setText(dvGenerator.getCurrVisitGlobalIndex()+"."+currPlace.getName());
		
		if(dvGenerator.hasNextVisit())
			ivNextVisit.setVisibility(ImageView.VISIBLE);
		else
			ivNextVisit.setVisibility(ImageView.INVISIBLE);
		
		if(dvGenerator.hasPreviousVisit())
			ivPreviousVisit.setVisibility(ImageView.VISIBLE);
		else
			ivPreviousVisit.setVisibility(ImageView.INVISIBLE);
	}
	
	private void drawPlacesOnMap(){
		MapView mapView=getMapView();
		// clear() also removes the location overlay, so it is added back first. The pins added
		// afterwards then draw on top of it.
		mapView.getOverlays().clear();
		mapView.invalidate();
		mapView.getOverlays().add(myLocationOverlay);
		ArrayList<TripVisit> visitList=dvGenerator.getAllVisits();
		int visitsCounter=visitList.size();
		Log.i("filter visits counter",visitsCounter+"");
		for(int i=0; i<visitsCounter; i++){
			TripVisit currVisit=visitList.get(i);
			// Pin numbers count from 1 in the order getAllVisits returns them. So with 4 visits
			// after filtering, the pins read 1 to 4.
			addOverlay(currVisit.getPlace(), (i+1));
		}
	}

	/**
	 * Method responsible for painting on map one numbered place.
	 * 
	 * @param place
	 * @param number
	 */
	private void addOverlay(YellowPagesPlace place, int number) {
		MapView mapView=getMapView();
		List<Overlay> mapOverlays = mapView.getOverlays(); 
		// Each call adds one more overlay to the map's list, converting the place to microdegrees
		// the same way setVisit does.
		mapOverlays.add(new NumberItemizedOverlay(this, number, new GeoPoint((int)(place.getLat()*1E6),(int)(place.getLon()*1E6)), pinBackground));
	}
	
	private void showFindCurrLocProgress(){
		pd.setMessage(msgFindLocation);
		pd.show();
	}
	
	private void hideProgress(){
		pd.dismiss();
	}
	
	public ScreenGroup getParentActivity(){
		// The cast assumes this activity is always hosted inside a ScreenGroup. Any other parent
		// throws ClassCastException.
		return (ScreenGroup)getParent();
	}
	
	@Override
	protected MapView getMapView() {
		// Looked up on every call instead of cached, so callers always get the map view from the
		// current layout.
		return (MapView)findViewById(R.id.map_view_trip_map);
	}

	@Override
	protected LinearLayout getZoomLayout() {
		return (LinearLayout) findViewById(R.id.ll_trip_map_zoom);
	}
	
	/**
	 * setFactory calls makeView to create the TextViews that the switcher fades between. Each one
	 * gets this text size, centred gravity and the themed text colour.
	 */
	private class TextSwitcherFactory implements ViewSwitcher.ViewFactory{
		
		private int textSize;
		
		public TextSwitcherFactory(int textSize){
			this.textSize=textSize;
		}

		public View makeView() {
			TextView tv=new TextView(TripMapScreen.this);
			tv.setTextSize(textSize);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setTextColor(ResourcesUtils.getTextColor(TripMapScreen.this, "text_trip_date_switcher"));
			return tv;
		}
	}
}
