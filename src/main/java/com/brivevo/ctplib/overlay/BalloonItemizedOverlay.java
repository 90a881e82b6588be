/*
 * Subclasses supply the items. The overlay routes a single tap on a marker to showBalloon, which
 * keeps one balloon view per overlay, moves it to the tapped item and remembers that item for the
 * balloon's click listener.
 */
package com.brivevo.ctplib.overlay;

import android.view.View;
import android.view.ViewGroup;

import com.brivevo.ctplib.model.YellowPagesPlace;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An osmdroid item overlay that, when a marker is tapped, shows a BalloonOverlayView with the
 * item's data above it in the MapView. Tapping the balloon passes the item (a PlaceOverlayItem)
 * to the IOverlayItemListener.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	private MapView mapView;
	private IOverlayItemListener overlayItemListener;
	/**
	 * Created on the first tap and reused afterwards.
	 */
	private BalloonOverlayView<Item> balloonView;
	/** The item whose balloon is shown. */
	private Item currentItem;

	/**
	 * A tap on a marker shows its balloon; long presses are left to the map.
	 */
	public BalloonItemizedOverlay(YellowPagesPlace place, List<Item> items, ResourceProxy resourceProxy,
			MapView mapView, IOverlayItemListener overlayItemListener) {
		super(items, null, resourceProxy);
		this.mapView = mapView;
		this.overlayItemListener = overlayItemListener;
		// Set here rather than passed to super, which cannot refer to this overlay yet.
		mOnItemGestureListener = new OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				showBalloon(item);
				// Returning true consumes the tap so it goes no further.
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		};
	}

	/**
	 * Puts the balloon with the item's data at the item's point, lifted by the marker's height,
	 * which markers are drawn above their point.
	 */
	private void showBalloon(Item item) {
		// Set before the balloon is built or moved, because its click listener reads currentItem
		// when clicked, not the item it was built with.
		currentItem = item;
		if (balloonView == null) {
			// The marker height is read only from the first item tapped; later items reuse that
			// offset.
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), item.getMarker(0).getIntrinsicHeight());
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items must be PlaceOverlayItem, or this cast throws.
					overlayItemListener.onClickDescription((PlaceOverlayItem) currentItem);
				}
			});
		} else {
			// A view can have only one parent, so the balloon is removed before being added again
			// at the new point.
			mapView.removeView(balloonView);
		}
		balloonView.setData(item, mapView.getContext());
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, 0));
	}

}
