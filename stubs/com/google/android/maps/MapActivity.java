/*
 * Stand-in for com.google.android.maps.MapActivity from the Google Maps add-on, which no registry
 * serves. Every map here is osmdroid's MapView, so this is a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

}
