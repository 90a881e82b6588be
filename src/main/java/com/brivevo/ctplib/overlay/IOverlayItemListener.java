/*
 * Callback interface for a click on a place item's description.
 */
package com.brivevo.ctplib.overlay;

public interface IOverlayItemListener {
	void onClickDescription(PlaceOverlayItem item);
}
