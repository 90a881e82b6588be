/*
 * Map item that carries the place it marks beside its title, description and position; the balloon
 * view reads the place's subtype id from it.
 */
package com.brivevo.ctplib.overlay;

import com.brivevo.ctplib.model.YellowPagesPlace;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An extension to {@link OverlayItem} that offers a {@link YellowPagesPlace} property.
 */
public class PlaceOverlayItem extends OverlayItem {
	
	private YellowPagesPlace place;
	
	public PlaceOverlayItem(YellowPagesPlace place, String aTitle, String aDescription, GeoPoint aGeoPoint) {
		super(aTitle, aDescription, aGeoPoint);
		this.setPlace(place);
	}

	public YellowPagesPlace getPlace() {
		return place;
	}

	public void setPlace(YellowPagesPlace place) {
		this.place = place;
	}
	

}
