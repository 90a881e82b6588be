/*
 * Sets up a map screen once a subclass calls realOnCreate after its views exist. It gets the map
 * view and zoom layout through the abstract getters, takes the map's controller, sets zoom level
 * 16 and enables built-in zoom buttons and multi-touch zoom.
 */
package com.brivevo.ctplib.activity;

import android.widget.LinearLayout;

import com.google.android.maps.MapActivity;

import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;

public abstract class BasicMapActivity extends MapActivity {

	private MapView mapView;
	private IMapController mc;
	private LinearLayout zoomLayout;

	protected void realOnCreate() {
		initVariables();
		setMapViewSettings();
		setMapControllerSettings();
		setZoomSettings();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	private void initVariables() {
		mapView = getMapView();
		zoomLayout = getZoomLayout();
		// The controller comes from the map view, so initVariables must run before
		// setMapControllerSettings.
		mc = mapView.getController();
	}

	private void setMapViewSettings() {

	}

	private void setMapControllerSettings() {
		mc.setZoom(16);
	}

	private void setZoomSettings() {
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
	}

	public IMapController getMapController() {
		return mc;
	}

	protected abstract MapView getMapView();

	protected abstract LinearLayout getZoomLayout();

}
