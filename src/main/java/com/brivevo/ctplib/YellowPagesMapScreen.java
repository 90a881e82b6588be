/*
 * Shows yellow-pages places on an osmdroid map inside a ScreenGroup, and supplies
 * MapFilterActivity with its views and filter state through the overridden getters. onCreate
 * inflates the layout, styles the header, reads the filter, the current city's type list and
 * subtype map, and wires the list button before it hands over to realOnCreate. The list button
 * closes this screen through the parent group. showDescription asks the parent group to open a POI
 * screen for the chosen place. Every field that a getter returns is set before realOnCreate is
 * called.
 */
package com.brivevo.ctplib;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

/**
 * The Class YellowPagesMapScreen.
 */
public class YellowPagesMapScreen extends MapFilterActivity {

	/**
	 * On create.
	 * 
	 * @param icicle
	 *            the icicle
	 */
	protected void onCreate(android.os.Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.yellow_pages_map_screen);
		// initVariables must run before initListeners, because it looks up the ivList button that
		// initListeners attaches a listener to.
		initVariables();
		// The filter, type list, subtype map and ids are loaded here so that the getters return
		// them, not null or zero, by the time realOnCreate starts.
		loadParamsFromBundle();
		initListeners();
		realOnCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getMapView()
	 */
	@Override
	protected MapView getMapView() {
		return (MapView) findViewById(R.id.map_view_yp_map);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getZoomLayout()
	 */
	@Override
	protected LinearLayout getZoomLayout() {
		return (LinearLayout) findViewById(R.id.ll_yp_map_zoom);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getFilterPanel()
	 */
	@Override
	protected FilterPanel getFilterPanel() {
		return (FilterPanel) findViewById(R.id.filter_panel_yp_map);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getMapFilterButton()
	 */
	@Override
	protected Button getMapFilterButton() {
		return (Button) findViewById(R.id.iv_yp_map_filter);
	}

	/** The type list. */
	private ArrayList<YellowPagesType> typeList;

	/** The subtype map. */
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;

	/** The iv list. */
	private Button ivList;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getTypeList()
	 */
	@Override
	protected ArrayList<YellowPagesType> getTypeList() {
		return typeList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brivevo.ctplib.activity.MapFilterActivity#getSubtypeMap()
	 */
	@Override
	protected HashMap<Long, ArrayList<YellowPagesSubtype>> getSubtypeMap() {
		return subtypeMap;
	}

	/** The curr filter. */
	private FilterEnum currFilter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getFilter()
	 */
	@Override
	protected FilterEnum getFilter() {
		return currFilter;
	}

	/** The curr type id. */
	private long currTypeId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getCurrTypeId()
	 */
	@Override
	protected long getCurrTypeId() {
		return currTypeId;
	}

	/** The curr subtype id. */
	private long currSubtypeId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brivevo.ctplib.activity.MapFilterActivity#getCurrSubtypeId()
	 */
	@Override
	protected long getCurrSubtypeId() {
		return currSubtypeId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.MapFilterActivity#getCurrPOIId()
	 */
	@Override
	protected long getCurrPOIId() {
		/* the POI id is set to -1, because there are several POI's */
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brivevo.ctplib.activity.MapFilterActivity#showDistanceControl()
	 */
	@Override
	protected boolean showDistanceControl() {
		return false;
	}

	/**
	 * Inits the variables.
	 */
	private void initVariables() {
		ivList = (Button) findViewById(R.id.iv_yp_map_list);
		// Styles are looked up by name through ResourcesUtils. The list button gets the default
		// look and the map button the selected one, which marks the map as the active view.
		ivList.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_list_default"));
		ivList.setTextColor(ResourcesUtils.getTextColor(this, "navbarButtonTextColor"));

		findViewById(R.id.iv_yp_map_map).setBackgroundDrawable(
				ResourcesUtils.getResourceDrawable(this, "btn_header_map_selected"));
		((Button) findViewById(R.id.iv_yp_map_map)).setTextColor(ResourcesUtils.getTextColor(this,
				"navbarHilightedButtonTextColor"));
		((Button) findViewById(R.id.iv_yp_map_filter)).setTextColor(ResourcesUtils.getTextColor(this,
				"navbarButtonTextColor"));
		((ImageView) findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this,
				"header_logo"));
		((LinearLayout) findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this,
				"navbarSeparatorColor"));
		findViewById(R.id.llHeader).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {
		ivList.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Closes this map screen through the enclosing ScreenGroup instead of finishing it
				// directly.
				getParentActivity().destroyActivity();
			}
		});
	}

	/**
	 * Load params from bundle.
	 */
	private void loadParamsFromBundle() {
		Bundle bundle = this.getIntent().getExtras();
		// The filter is stored under "map_filter" as a Parcelable, which is how showDescription
		// and the POI list screen put it, so it is read with get() and a cast.
		currFilter = (FilterEnum) bundle.get("map_filter");
		// Both the type list and the subtype map are taken for the city that Datasource currently
		// stores, so the map follows the city chosen elsewhere.
		long currCityId = Datasource.getCurrentCityId(getApplicationContext());
		typeList = CachedData.getInstance().getTypeListByCityId(getApplicationContext(), currCityId);
		subtypeMap = CachedData.getSubtypeMapByCityId(getApplicationContext(), currCityId);
		// Ids are read only for the filters that name them. PARTICULAR_TYPE reads type_id alone
		// and leaves currSubtypeId at its default of 0, while PARTICULAR_SUBTYPE and
		// PARTICULAR_POI read both ids. Any other filter leaves both ids at 0.
		if (currFilter == FilterEnum.PARTICULAR_TYPE || currFilter == FilterEnum.PARTICULAR_SUBTYPE
				|| currFilter == FilterEnum.PARTICULAR_POI) {
			currTypeId = bundle.getLong("type_id");
			if (currFilter == FilterEnum.PARTICULAR_SUBTYPE || currFilter == FilterEnum.PARTICULAR_POI) {
				currSubtypeId = bundle.getLong("subtype_id");
			}
		}
	}

	/**
	 * Gets the parent activity.
	 * 
	 * @return the parent screen group
	 */
	public ScreenGroup getParentActivity() {
		// This screen has to be hosted by a ScreenGroup; any other parent makes this cast throw
		// ClassCastException.
		return (ScreenGroup) getParent();
	}

	/**
	 * Opens the POI screen for the given place.
	 * 
	 * @param currPlace
	 *            the place to show
	 */
	@Override
	public void showDescription(YellowPagesPlace currPlace) {
		ScreenGroup parentActivity;
		Bundle intentBundle = new Bundle();
		// The bundle carries PARTICULAR_POI, the place's type and subtype ids, and the place
		// itself under "poi", which is the key the POI screen reads its place from.
		intentBundle.putParcelable("map_filter", FilterEnum.PARTICULAR_POI);
		intentBundle.putLong("type_id", currPlace.getTypeId());
		intentBundle.putLong("subtype_id", currPlace.getSubtypeId());
		intentBundle.putParcelable("poi", currPlace);
		parentActivity = getParentActivity();
		// The request goes to the parent group as a POI_SCREEN together with this bundle.
		parentActivity.addScreen(ActionScreen.POI_SCREEN, intentBundle);

	}
}
