/*
 * Shows a map centred on one type, subtype or place. It reads the filter and ids from the intent
 * extras, takes the current city's cached types and subtypes from CachedData, and clears their
 * filter flags. onCreate and onNewIntent run the same sequence, so a reused instance rebuilds its
 * layout and state from each new intent. The back button and back key leave the screen only while
 * the filter panel is hidden. Tapping a place opens POI_SCREEN with a PARTICULAR_POI bundle that
 * also carries this screen's intent.
 */
package com.brivevo.ctplib;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.activity.MapFilterActivity;
import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.view.FilterPanel;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.views.MapView;

public class POIMapScreen extends MapFilterActivity {

	private Button ivBack;

	private TextView tvName;

	private FilterEnum currFilter;
	private long currTypeId,currSubtypeId;
	private YellowPagesPlace currPOI;

	private ArrayList<YellowPagesType> typeList; 

	private HashMap<Long , ArrayList<YellowPagesSubtype>> subtypeMap;

	/* Activity Lifecycle methods */

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.poi_map_screen);

		initVariables();
		loadParamsFromBundle();
		setPOINameUI();
		initListeners();

		// realOnCreate runs after the filter, ids and place have been loaded, so the getters below
		// return them.
		realOnCreate();	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// Without setIntent, loadParamsFromBundle would read getIntent and get the old intent's
		// extras.
		setIntent(intent);

		// Inflating again replaces the view tree, so initVariables and initListeners rebind to the
		// new views.
		setContentView(R.layout.poi_map_screen);

		initVariables();
		loadParamsFromBundle();
		setPOINameUI();
		initListeners();

		realOnCreate();
	}

	private void initVariables(){

		tvName = (TextView)this.findViewById(R.id.tv_poi_map_name);
		tvName.setTextColor(ResourcesUtils.getTextColor(this, "poiTitleColor"));
		
		ivBack = (Button)this.findViewById(R.id.iv_poi_map_back);
		ivBack.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this , "btn_header_back"));
		ivBack.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));

		((Button)findViewById(R.id.iv_poi_map_filter)).setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), 
																"navbarButtonTextColor"));

		((LinearLayout)this.findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
		// This screen also sets a content gradient, which NearMeMapScreen does not.
		this.findViewById(R.id.llContent).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_content", 0, GradientDrawable.Orientation.TOP_BOTTOM));
		this.findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));
	}

	private void initListeners(){

		ivBack.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				// While the filter panel is showing, this button does nothing. The back key hides
				// the panel instead.
				if(!filterPanel.isVisible())
					getParentActivity().destroyActivity(ActionScreen.MAP_POI_SCREEN);
			}
		});
	}

	@Override
	public void onBackPressed(){
		// The first back press with the panel open only hides the panel; the next one leaves the
		// screen.
		if(!filterPanel.isVisible())
			super.onBackPressed();
		else
			filterPanel.hide();

	}

	/**
	 * Lets callers outside this class see whether the inherited filter panel is showing.
	 */
	public boolean isFilerPanelVisible(){
		return filterPanel.isVisible();
	}

	private void loadParamsFromBundle(){

		Bundle bundle = this.getIntent().getExtras();

		currFilter = (FilterEnum)bundle.get("map_filter");

		CachedData cachedData = CachedData.getInstance();
		long currCityId = Datasource.getCurrentCityId(getApplicationContext());

		typeList = cachedData.getTypeListByCityId(getApplicationContext() , currCityId);
		subtypeMap = cachedData.getSubtypeMapByCityId(getApplicationContext() , currCityId);

		// Every subtype in the lists CachedData returned has its filter flag reset to false before
		// the map uses them.
		for (Long key : subtypeMap.keySet()) {
			for (int i = 0; i < subtypeMap.get(key).size(); i++) {
				subtypeMap.get(key).get(i).setFilter(false);
			}
		}

		// The filters are nested: PARTICULAR_TYPE reads type_id, PARTICULAR_SUBTYPE also reads
		// subtype_id, and PARTICULAR_POI also reads poi. Getting a PARTICULAR_SUBTYPE leaves
		// currPOI as it was. Ids that are not read keep 0 on first creation, or their previous
		// values after onNewIntent. Bundle.getLong returns 0 for a missing key.
		if(currFilter == FilterEnum.PARTICULAR_TYPE || currFilter == FilterEnum.PARTICULAR_SUBTYPE  || currFilter == FilterEnum.PARTICULAR_POI){
			currTypeId = bundle.getLong("type_id");

			if(currFilter == FilterEnum.PARTICULAR_SUBTYPE  || currFilter == FilterEnum.PARTICULAR_POI){
				currSubtypeId = bundle.getLong("subtype_id");

				if(currFilter == FilterEnum.PARTICULAR_POI)
					currPOI = (YellowPagesPlace) bundle.getParcelable("poi");
			}
		}
	}

	private void setPOINameUI(){
		// Only the PARTICULAR_POI filter loads currPOI; a type or subtype map shows no name.
		if(currPOI != null)
			tvName.setText(currPOI.getName());
	}

	/* Utility methods */

	public ScreenGroup getParentActivity(){
		// The cast throws if the embedding activity is not a ScreenGroup.
		return (ScreenGroup) this.getParent();
	}

	/* MapFilterActivity abstract methods */

	@Override
	protected MapView getMapView() {
		return (MapView)this.findViewById(R.id.map_view_poi_map);
	}

	@Override
	protected LinearLayout getZoomLayout() {
		return (LinearLayout)this.findViewById(R.id.ll_poi_map_zoom);
	}

	@Override
	protected FilterPanel getFilterPanel() {
		return (FilterPanel)this.findViewById(R.id.filter_panel_poi_map);
	}

	@Override
	protected Button getMapFilterButton() {
		return (Button)this.findViewById(R.id.iv_poi_map_filter);
	}

	@Override
	protected ArrayList<YellowPagesType> getTypeList() {
		return typeList;
	}

	@Override
	protected HashMap<Long, ArrayList<YellowPagesSubtype>> getSubtypeMap() {
		return subtypeMap;
	}

	@Override
	protected FilterEnum getFilter() {
		// Unlike NearMeMapScreen, returns the filter read from the bundle.
		return currFilter;
	}

	@Override
	protected long getCurrTypeId() {
		return currTypeId;
	}

	@Override
	protected long getCurrSubtypeId() {
		return currSubtypeId;
	}

	@Override
	protected long getCurrPOIId() {
		// Depends on currPOI, which only the PARTICULAR_POI filter sets.
		return currPOI.getId();
	}

	@Override
	protected boolean showDistanceControl() {
		// False here; NearMeMapScreen returns true.
		return false;
	}

	@Override
	public void showDescription(YellowPagesPlace currPlace) {

		Bundle bundle = new Bundle();

		bundle.putParcelable("map_filter" , FilterEnum.PARTICULAR_POI);
		bundle.putLong("type_id" , currPlace.getTypeId());
		bundle.putLong("subtype_id" , currPlace.getSubtypeId());
		bundle.putParcelable("poi", currPlace);
		// Alongside the keys NearMeMapScreen sends, this bundle carries this screen's current
		// intent under "intent".
		bundle.putParcelable("intent", getIntent());

		ScreenGroup parentActivity = getParentActivity();
		parentActivity.addScreen(ActionScreen.POI_SCREEN , bundle);
	}
}
