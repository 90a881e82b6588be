/*
 * Hosts the settings slides, starting with SettingsNewFragment, and forwards a created trip and
 * activity results to that fragment. setCreatedTrip finds the fragment by its tag, while
 * onActivityResult hands results over only while that fragment is the current slide.
 */
package com.brivevo.ctplib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.brivevo.ctplib.abstracts.FragmentSlider;
import com.brivevo.ctplib.fragment.SettingsNewFragment;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

public class SettingsScreen extends FragmentSlider {
	private static final String BASIC_TAG = SettingsScreen.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		// After a restart the slides come back by themselves.
		if (savedInstanceState == null) {
			SettingsNewFragment myFrag = SettingsNewFragment.getInstance();
			showNextSlide(SettingsNewFragment.BASIC_TAG, myFrag);
		}
	}

	@Override
	protected int getSliderRootId() {
		return R.id.fl_settings_screen_root;
	}

	/**
	 * Passes the trip to the fragment registered under its tag; if none is attached, it only logs.
	 */
	public void setCreatedTrip(Trip trip) {
		String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "setCreatedTrip"});
		LogUtil.log(Log.INFO, TAG, "is called");
		FragmentManager fm = getSupportFragmentManager();
		SettingsNewFragment myFrag = (SettingsNewFragment) fm.findFragmentByTag(SettingsNewFragment.BASIC_TAG);
		if (myFrag != null) {
			LogUtil.log(Log.INFO, TAG, "SettingsFragment found");
			myFrag.setCreatedTrip(trip);
		} else {
			LogUtil.log(Log.INFO, TAG, "SettingsFragment not found");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String currTag = getCurrentSlideTag();
		// Results for any other slide, or when no slide is current, go to the slider's default
		// handling; the cast below relies on the tag identifying a SettingsNewFragment.
		if (currTag == null || !currTag.equals(SettingsNewFragment.BASIC_TAG)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			SettingsNewFragment myFrag = (SettingsNewFragment) getCurrentSlide();
			myFrag.externalOnActivityResult(requestCode, resultCode, data);
		}
	}
}
