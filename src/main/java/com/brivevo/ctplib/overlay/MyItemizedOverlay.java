/*
 * Itemized overlay of place markers for one place, starting from an empty item list that grows
 * through addOverlay.
 */
package com.brivevo.ctplib.overlay;

import android.content.Context;

import com.brivevo.ctplib.model.YellowPagesPlace;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class MyItemizedOverlay extends BalloonItemizedOverlay<PlaceOverlayItem> {

	public MyItemizedOverlay(YellowPagesPlace place, Context context,
			ItemizedIconOverlay.OnItemGestureListener<PlaceOverlayItem> onItemGestureListener, MapView mapView, IOverlayItemListener mIOverlayItemListener) {
		super(place, new ArrayList<PlaceOverlayItem>(), new DefaultResourceProxyImpl(context),
				mapView, mIOverlayItemListener);
	}


	/**
	 * Add an overlay item to the overlay and call populate() after the addition.
	 */
	public void addOverlay(PlaceOverlayItem overlay) {
		addItem(overlay);
		// populate runs after each single addItem, so adding n items one by one triggers n
		// populate calls.
		this.populate();
	}

}
