package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;

/**
 * Adds one row per object straight into a LinearLayout, not into a ListView. Each call to
 * generateViews appends every row again.
 */
public class ChooseAdapter {

	/** The list with objects for adapter. */
	private ArrayList listObjects;
	
	/** The current activity. */
	private Activity activity;
	
	/** The resources. */
	private Resources resources;
	
	protected LayoutInflater inflater;
	
	/** The parent linear layout. */
	private LinearLayout llParent;
	
	/** The first drawable. */
	private Drawable firstDrawable;
	
	/** The middle drawable. */
	private Drawable middleDrawable;
	
	/** The last drawable. */
	private Drawable lastDrawable;
	
	/** On item click listener. */
	private OnItemClickListener listener;
	
	/**
	 * Constructs new ChooseAdapter with specified activity, parent layout and list with objects.
	 * @param activity the specified activity.
	 * @param llParent the parent linear layout.
	 * @param listObjects the list with objects.
	 */
	public ChooseAdapter(Activity activity, LinearLayout llParent, ArrayList listObjects) {
		this.activity = activity;
		this.llParent = llParent;
		this.listObjects = listObjects;
		this.resources = activity.getResources();
		this.firstDrawable = ResourcesUtils.getResourceDrawable(activity, "choose_list_top");
		this.middleDrawable = ResourcesUtils.getResourceDrawable(activity, "choose_list_middle");
		this.lastDrawable = ResourcesUtils.getResourceDrawable(activity, "choose_list_bottom");
	}
	
	/**
	 * On each call it generates views for list.
	 */
	public void generateViews() {
		// A null list or null parent layout leaves the view unchanged.
		if (listObjects == null || llParent == null) {
			return;
		}
		inflater = activity.getLayoutInflater();
		int objectLength = listObjects.size();
		for (int i = 0; i < objectLength; i++) {
			// A single item gets the middle background. With more items the first is top, the last
			// is bottom and the rest are middle, e.g. 3 items give top, middle, bottom.
			Drawable drawable = middleDrawable;
			if (objectLength > 1) {
				if (i == 0) {
					drawable = firstDrawable;
				} else if (i == objectLength-1) {
					drawable = lastDrawable;
				}
			}
			final Object currObject = listObjects.get(i);
			View childView = generateView(currObject, drawable);
			childView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false when no listener is set lets the click still fire.
					return listener != null ? listener.onTouch(event, currObject) : false;
				}
			});
			childView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is read when the click happens, so it may be set after
					// generateViews.
					if (listener != null) {
						listener.onItemClick(currObject);
					}
				}
			});
			llParent.addView(childView);
		}
	}
	
	/**
	 * Generate a view with specified item and drawable.
	 * @param object the specified object.
	 * @param drawable the specified drawable.
	 * @return the generated {@link View}.
	 */
	protected View generateView(Object object, Drawable drawable) { 
		// Uses the inflater set in generateViews, so it is only called from there.
		View viewItem = inflater.inflate(R.layout.choose_item, null);
		LinearLayout ll = (LinearLayout) viewItem.findViewById(R.id.ll_choose_item_root);
		TextView tv = (TextView) viewItem.findViewById(R.id.tv_choose_item_name);
		tv.setTextColor(ResourcesUtils.getTextColor(activity, "tableTextColor"));
		tv.setTextSize(ResourcesUtils.getFontSize(activity, "tableTextFontSize"));
		ll.setBackgroundDrawable(drawable);
		// A null object leaves the text as the layout gives it.
		if (object != null) {
			String strObject = object.toString();
			if (strObject == null) {
				Log.e(ChooseAdapter.class.toString(), "Name for category is null " + object);
				strObject = "";
			}
			int length = strObject.length();
			// Longer names are cut to 25 characters plus "...", e.g. 30 characters become 28.
			// Names of exactly 28 stay whole.
			if (length > 28) {
				strObject = strObject.substring(0, 25) + "...";
			}
			tv.setText(strObject);
		}
		return viewItem;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The interface for on item click listener.
	 */
	public interface OnItemClickListener {
		
		/**
		 * Called on item click.
		 * @param classObject the class object.
		 */
		public void onItemClick(Object classObject);
		
		/**
		 * Called on touch.
		 * @param event the {@link MotionEvent}.
		 * @param classObject the class object.
		 * @return true if handled.
		 */
		public boolean onTouch(MotionEvent event, Object classObject);
	}
}
