/*
 * Screen group that opens on the trip screen as its first action.
 */
package com.brivevo.ctplib;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.enums.ActionScreen;

public class TripScreenGroup extends ScreenGroup {
	@Override
	public ActionScreen getAction() {
		return ActionScreen.TRIP;
	}
}
