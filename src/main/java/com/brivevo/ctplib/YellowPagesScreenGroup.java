/*
 * Hosts the yellow-pages screens, starting from the types screen. On resume it trims its stack
 * back to that first screen whenever the stored city has changed since the last resume.
 */
package com.brivevo.ctplib;

import android.os.Bundle;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;

/**
 * The Class YellowPagesScreenGroup.
 */
public class YellowPagesScreenGroup extends ScreenGroup {

	/** The curr city id. */
	private long currCityId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.ScreenGroup#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting at -1 makes the first onResume treat the stored city as new, unless that stored
		// id is itself -1.
		currCityId = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.ScreenGroup#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		long tempCityId = Datasource.getCurrentCityId(getApplicationContext());
		if (tempCityId != currCityId) {
			currCityId = tempCityId;
			// Calls destroyActivity once for each screen above the first. With 3 screens on the
			// stack it runs for size 3 and size 2, so twice.
			for (int size = getScreenStackSize(); size > 1; size--) {
				destroyActivity();
			}
		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.activity.ScreenGroup#getAction()
	 */
	@Override
	public ActionScreen getAction() {
		return ActionScreen.TYPES_SCREEN;
	}
}
