/*
 * Lists places by name with their distance from the user's location, labelled in km and rounded
 * through Utils.round to two places. Rows are reused through a view holder. Callers set the
 * location and city id through the setters before rows are drawn or tapped. The first, last and
 * middle rows get different backgrounds so the list looks like one grouped table. Tapping a row
 * loads the cached types and subtype map for the current city and asks the parent ScreenGroup to
 * push the POI screen with them and the tapped place.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class NearPlacesAdapter extends ArrayAdapter<YellowPagesPlace> {

	
	/**
	 * This is the reference point for every row's distance; it stays null until setMyLocation is
	 * called.
	 */
	Location myLocation;
	/**
	 * This defaults to 0 until setCurrCityId is called; it is read only when a row is tapped.
	 */
	long currCityId;
	
	Integer textColor;
	Activity context;

	/**
	 * This is loaded on first use and then shared by every middle row.
	 */
	Drawable middledrawable;
	
	public NearPlacesAdapter(Context context) {
		super(context, 0);
		this.context = (Activity) context;
		this.textColor = ResourcesUtils.getTextColor(context, "text_nearest_places_item");
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NearViewHolder viewHolder;
		// The holder is made only when a row is inflated; recycled rows get it back from their
		// tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.nearest_places_item, parent, false);
			viewHolder = new NearViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_near_place_item_name); // Nombre del punto interes cercano
			viewHolder.dist = (TextView) convertView.findViewById(R.id.tv_near_place_item_dist);// distancia del punto interes
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NearViewHolder) convertView.getTag();
		}
		
		float cellHeight = ResourcesUtils.getDimSize(context, "tableCellHeight");
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		// A value of -1 means no height is configured, so the layout's own height is kept.
		// Otherwise the value is scaled by density; for example, 44 at a multiplier of 2 gives 88
		// px.
		if (cellHeight!=-1F){
			params.height = (int) (cellHeight * Utils.getDensityMultiplyer(context));
		}
		// The width is the screen width minus 20 scaled by density; for example, a 480 px screen
		// at 1.5 gives 480 - 30 = 450 px.
		params.width = (Utils.getScreenWidth(getContext()) - (int) (20 * Utils.getDensityMultiplyer(getContext())));
		convertView.setLayoutParams(params);
		
		viewHolder.dist.setTextColor(textColor);
		viewHolder.name.setTextColor(textColor);

		viewHolder.name.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));
		
		
		final YellowPagesPlace place = getItem(position); 
		viewHolder.name.setText(place.getName());
		Location placeLocation = new Location("place_location");
		placeLocation.setLatitude(place.getLat());
		placeLocation.setLongitude(place.getLon());

		viewHolder.dist.setText(Double.toString(Utils.round(Utils.getDistance(myLocation, placeLocation), 2)) + " km");
		
		if (middledrawable==null){
			middledrawable = ResourcesUtils.getResourceDrawable(context, "bg_nearest_places_item_middle");			
		}
		
		// Example with 3 items: position 0 gets the top background, position 2 the bottom one and
		// position 1 the shared middle one.
		if (position == 0){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_nearest_places_item_top"));
		} else if (position == getCount()-1){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_nearest_places_item_bottom"));
		} else {
			convertView.setBackgroundDrawable(middledrawable);
		}
		
		// With one item, position 0 first gets the top background; this check then replaces it
		// with the middle one.
		if (getCount() == 1){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_nearest_places_item_middle"));
		}
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CachedData.getInstance();
				ArrayList<YellowPagesType> typeList = CachedData.getTypeListByCityId(context, currCityId);
				HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap = CachedData.getSubtypeMapByCityId(context, currCityId);
				
				Bundle extras = new Bundle();
				extras.putParcelableArrayList("types", typeList);
				extras.putSerializable("subtypes_hashmap", subtypeMap);
				extras.putParcelable("poi", place);

				// The hosting activity's parent must be a ScreenGroup, or this cast fails on tap.
				ScreenGroup parentActivity = (ScreenGroup) context.getParent();
				parentActivity.addScreen(ActionScreen.POI_SCREEN, extras);
			}
		});
		
		return convertView;
	}
	
	public void setMyLocation(Location location){
		this.myLocation = location;
	}
	
	public void setCurrCityId(long currId){
		this.currCityId = currId;
	}
	
	private static class NearViewHolder {
		TextView name;
		TextView dist;
	}
}
