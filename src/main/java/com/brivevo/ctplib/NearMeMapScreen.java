/*
 * Shows nearby places on an osmdroid map inside a hosting ScreenGroup. onCreate inflates the
 * layout, styles the header, reads the type list and subtype map from the intent extras, wires the
 * list button and then calls realOnCreate from MapFilterActivity. The overridden hooks supply that
 * base class with this layout's views, the loaded data and fixed settings: the nearest-places
 * filter, no selected type, subtype or place, and a visible distance control. Tapping a place
 * builds a PARTICULAR_POI bundle and asks the parent to open POI_SCREEN.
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
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.view.FilterPanel;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.views.MapView;

public class NearMeMapScreen extends MapFilterActivity {

    private Button ivList;

    private FilterEnum currFilter;

    private ArrayList<YellowPagesType> typeList;

    private HashMap<Long , ArrayList<YellowPagesSubtype>> subtypeMap;


    /* Activity Lifecycle methods */

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // The layout must be inflated before initVariables, because every findViewById there reads
        // views from it.
        setContentView(R.layout.near_me_map_screen);

        initVariables();
        loadParamsFromBundle();
        initListeners();
        // realOnCreate runs last, after the fields returned by getTypeList and getSubtypeMap have
        // been filled from the bundle.
        realOnCreate();
    }

    private void initVariables(){

        // The list button gets its default look and the map button below gets its selected look,
        // so this screen's header marks the map as the current view.
        ivList = (Button)this.findViewById(R.id.iv_near_me_map_list);
        ivList.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this , "btn_header_list_default"));
        ivList.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));

        this.findViewById(R.id.iv_near_me_map_map).setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this,"btn_header_map_selected"));
        ((Button)this.findViewById(R.id.iv_near_me_map_map)).setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarHilightedButtonTextColor"));

        ((Button)this.findViewById(R.id.iv_near_me_map_filter)).setTextColor(ResourcesUtils.getTextColor(getParentActivity(), "navbarButtonTextColor"));

        ((ImageView)this.findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this, "header_logo"));

        ((LinearLayout)this.findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
        // The header gradient and logo use the same resource names as the other screens' headers.
        this.findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));
    }

    private void initListeners(){

        ivList.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Hands control back to the hosting ScreenGroup through destroyActivity with no
                // screen argument, whereas POIMapScreen names its own screen.
                getParentActivity().destroyActivity();
            }
        });
    }

    /**
     * Bundle.get returns Object, so the generic casts below cannot be checked. Intent.getExtras
     * returns null when the intent has no extras, so the extras are required here.
     */
    @SuppressWarnings("unchecked")
    private void loadParamsFromBundle(){

        Bundle bundle = this.getIntent().getExtras();

        // These keys match the bundle NearMeScreen builds for its map button: the filter is stored
        // as a Parcelable, the types as a parcelable list and the subtypes as a Serializable.
        currFilter = (FilterEnum)bundle.get("map_filter");
        typeList = (ArrayList<YellowPagesType>)bundle.get("types");
        subtypeMap = (HashMap<Long , ArrayList<YellowPagesSubtype>>)bundle.getSerializable("subtypes_hashmap");
    }

    /* Utility methods */

    public ScreenGroup getParentActivity(){
        // getParent is the embedding activity; the cast throws if that host is not a ScreenGroup.
        return (ScreenGroup) this.getParent();
    }

    /* MapFilterActivity abstract methods */

    @Override
    protected MapView getMapView() {
        // Each view getter looks up an id in the near_me_map_screen layout, so it only works after
        // setContentView.
        return (MapView)this.findViewById(R.id.map_view_near_me_map);
    }

    @Override
    protected LinearLayout getZoomLayout() {
        return (LinearLayout)this.findViewById(R.id.ll_near_me_map_zoom);
    }

    @Override
    protected FilterPanel getFilterPanel() {
        return (FilterPanel)this.findViewById(R.id.filter_panel_near_me_map);
    }

    @Override
    protected Button getMapFilterButton() {
        return (Button)this.findViewById(R.id.iv_near_me_map_filter);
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
        // Fixed value; the map_filter read into currFilter does not affect it.
        return FilterEnum.NEAREST_PLACES;
    }

    @Override
    protected long getCurrTypeId() {
        // -1 is returned for the type, subtype and place ids because this map has no single
        // selected item.
        return -1;
    }

    @Override
    protected long getCurrSubtypeId() {
        return -1;
    }

    @Override
    protected long getCurrPOIId() {
        return -1;
    }

    @Override
    protected boolean showDistanceControl() {
        // True here, while POIMapScreen returns false.
        return true;
    }

    @Override
    public void showDescription(YellowPagesPlace currPlace) {
        // Uses the keys POIMapScreen reads: with PARTICULAR_POI as the filter, the receiving
        // screen reads type_id, subtype_id and poi.
        Bundle bundle = new Bundle();

        bundle.putParcelable("map_filter" , FilterEnum.PARTICULAR_POI);
        bundle.putLong("type_id" , currPlace.getTypeId());
        bundle.putLong("subtype_id" , currPlace.getSubtypeId());
        bundle.putParcelable("poi", currPlace);

        ScreenGroup parentActivity = getParentActivity();
        parentActivity.addScreen(ActionScreen.POI_SCREEN , bundle);
    }
}
