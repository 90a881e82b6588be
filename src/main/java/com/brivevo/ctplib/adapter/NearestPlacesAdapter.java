/*
 * Builds one row view per place and appends each to a LinearLayout supplied by the caller, instead
 * of feeding a list view. Each row shows the place's name, cut down if long, and its distance from
 * the given location, labelled in km. Backgrounds follow row position: top for the first row,
 * bottom for the last, middle for the rest and for a single row. Touch and click events on a row
 * go to a single OnItemClickListener, which is read when the event happens, so it may be set after
 * generateViews.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;

public class NearestPlacesAdapter {
	/*
	 * Adapter for the nearest places
	 */
	
	private LinearLayout llParent;
	private ArrayList<YellowPagesPlace> listPlaces;
	private Activity activity;
	private LayoutInflater inflater;
	private Location myLocation;
	
	private Drawable firstDrawable;
	private Drawable middleDrawable;
	private Drawable lastDrawable;
	
	private Resources resources;
	
	public NearestPlacesAdapter(Activity activity, LinearLayout llParent, ArrayList<YellowPagesPlace> listPlaces, Location myLocation) {
		this.activity = activity;
		this.llParent = llParent;
		this.listPlaces = listPlaces;
		this.myLocation = myLocation;
		this.resources = activity.getResources();
		
		this.firstDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_nearest_places_item_top");
		this.middleDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_nearest_places_item_middle");
		this.lastDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_nearest_places_item_bottom");
	}
	
	/**
	 * Does nothing if the list or the parent is null. Each call appends rows and removes none.
	 */
	public void generateViews() {
		if(listPlaces == null || llParent == null)
			return;
		
		// generateView relies on this inflater, so it is only called from the loop below.
		inflater = activity.getLayoutInflater();
		
		int objectLength = listPlaces.size();
		for (int i = 0; i < objectLength; i++) {
			Drawable drawable = middleDrawable;
				
			// Example: 3 places get top, middle and bottom backgrounds, and 1 place keeps the
			// middle one.
			if(objectLength > 1)
			{
				if(i == 0)					
					drawable = firstDrawable;
				else if(i == objectLength - 1)
					drawable = lastDrawable;
			}
					
			llParent.addView(generateView(listPlaces.get(i), drawable));
		}
	}
	
	private View generateView(final YellowPagesPlace place, Drawable drawable) { 
		View viewItem = inflater.inflate(R.layout.nearest_places_item, null);
		LinearLayout ll = ((LinearLayout) viewItem.findViewById(R.id.ll_near_place_item_root));
		
		TextView tvName = (TextView) viewItem.findViewById(R.id.tv_near_place_item_name);
		tvName.setTextColor(ResourcesUtils.getTextColor(activity, "text_nearest_places_item"));
		tvName.setTextSize(ResourcesUtils.getFontSize(activity, "tableTextFontSize"));
		
		TextView tvDist = (TextView) viewItem.findViewById(R.id.tv_near_place_item_dist);
		tvDist.setTextColor(ResourcesUtils.getTextColor(activity, "text_nearest_places_item"));
		tvDist.setTextSize(ResourcesUtils.getFontSize(activity, "tableTextFontSize"));
		
		Location placeLocation = new Location("place_location");
		placeLocation.setLatitude(place.getLat());
		placeLocation.setLongitude(place.getLon());
		
		String strName = place.getName();
		
		// The name must not be null. Example: a 25-character name becomes its first 18 characters
		// plus "...", 21 in all, while a 21-character name is kept whole.
		if(strName.length() > 21)
			strName = strName.substring(0, 18) + "...";
		
		tvName.setText(strName);
		tvDist.setText(Double.toString(Utils.round(Utils.getDistance(myLocation, placeLocation), 2)) + " km");
		ll.setBackgroundDrawable(drawable);
		
		// Returning true from the listener's onTouch consumes the event, which keeps the view's
		// own touch handling, and so the click callback, from running.
		viewItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(listener != null)
					return listener.onTouch(event, place);
				
				return false;
			}
		});
		
		viewItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onItemClick(place);
			}
		});
		
		return viewItem;
	}
	
	/**
	 * Stays null until setOnItemClickListener is called; both callbacks check it first.
	 */
	private OnItemClickListener listener;
	
	public interface OnItemClickListener {
		public void onItemClick(YellowPagesPlace place);
		public boolean onTouch(MotionEvent event, YellowPagesPlace place);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
