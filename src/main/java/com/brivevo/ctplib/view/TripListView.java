/*
 * Vertical list of trip rows under a city-name header that behaves like a radio group: checking
 * one row unchecks the others, then passes that row to the outer listener. generateTripsList
 * builds a TripListItemView for each trip with at least one day, labels it with its first and last
 * day, and wires its callbacks. setChecked and setAllRestCBToFalse walk the added rows. A row is
 * checked there only when its trip id matches and its unlock button is GONE.
 */
package com.brivevo.ctplib.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class TripListView extends LinearLayout {

	private Context context;

	private LinearLayout llContent;
	private OnTrueCheckedListener checkedListener;
	private OnUnlockClickListener unlockClickListener;
	private TextView tvHeader;
	private Resources resources;
	private String strMyTrips;
	private String currCityName;

	public TripListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public TripListView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		View.inflate(context, R.layout.trips_list, this);
		// init variables
		initVariables();
		// init listeners
		initListeners();
	}

	private void initVariables() {
		resources = context.getResources();
		strMyTrips = resources.getString(R.string.tv_trips_list_header);
		currCityName = "";
		tvHeader = (TextView) findViewById(R.id.tv_trips_list_header);
		tvHeader.setTextColor(ResourcesUtils.getTextColor(context,
				"bg_settings_box"));
		llContent = (LinearLayout) findViewById(R.id.ll_trips_list_content);
	}

	private void initListeners() {
	}

	/**
	 * Returns without touching the header or the stored city name when there are no trips.
	 */
	public void generateTripsList(String cityName, ArrayList<Trip> tripList, String currTripId) {
		if (tripList == null || tripList.isEmpty())
			return;

		currCityName = cityName;
		
		int tripsLength = tripList.size();
		for (int i = 0; i < tripsLength; i++) {
			Trip currTrip = tripList.get(i);
			ArrayList<TripDay> dateList = currTrip.getDayList();
			int datesLength = dateList.size();

			// Trips without days get no row.
			if (datesLength > 0) {
				final TripListItemView listItem = new TripListItemView(context);
				// The first and last entries of the day list give the ends of the range.
				Date minDate = Utils.convertStrToDate(dateList.get(0).getDate(),
						"yyyy-MM-dd HH:mm:ss");
				Date maxDate = Utils.convertStrToDate(
						dateList.get(datesLength - 1).getDate(),
						"yyyy-MM-dd HH:mm:ss");
				String dateStr = "";
				// The two dates are equal only when both timestamps match to the second; then a
				// single day/month is shown, otherwise day/month - day/month. getMonth() is
				// zero-based, hence the +1.
				if (minDate.compareTo(maxDate) == 0) {
					dateStr = Utils.convertNumToStr(minDate.getDate()) + "/"
							+ Utils.convertNumToStr(minDate.getMonth()+1);
				} else {
					dateStr = Utils.convertNumToStr(minDate.getDate())
							+ "/"
							+ Utils.convertNumToStr(minDate.getMonth()+1)
							+ " - "
							+ Utils.convertNumToStr(maxDate.getDate())
							+ "/"
							+ Utils.convertNumToStr(maxDate.getMonth()+1);
				}
				listItem.generateItem(currTrip, dateStr);
				// This check runs before the row's listeners are attached, so the pre-check raises
				// no callback.
				if(currTrip.getId().equals(currTripId) && listItem.getUb().getVisibility() == View.GONE)
					listItem.setCheckbox(true);
				llContent.addView(listItem);

				// The other rows are unchecked before the outer listener hears of it; with no
				// outer listener set, nothing is unchecked.
				listItem.setOnTrueCheckedListener(new TripListItemView.OnTrueCheckedListener() {
					@Override
					public void onTrueChecked(Trip trip) {
						if (checkedListener != null) {
							setAllRestCBToFalse(trip.getId());
							checkedListener.onTrueChecked(listItem);
						}
					}
				});
				
				listItem.setUnlockClickListener(new TripListItemView.OnUnlockClickListener() {
					@Override
					public void onUnlockClick(Trip trip) {
						if (unlockClickListener != null) {
							unlockClickListener.onUnlockClicked(listItem);
						}
					}
				});

			}
		}

		tvHeader.setText(cityName);
	}

	/**
	 * Each child of llContent is cast to TripListItemView, so only rows added by generateTripsList
	 * may live there. Unchecking fires no callback, because rows forward only checked events.
	 */
	public void setAllRestCBToFalse(String tripId) {
		int childCount = llContent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			TripListItemView currItem = (TripListItemView) llContent
					.getChildAt(i);
			if (!currItem.getTrip().getId().equals(tripId))
				currItem.setCheckbox(false);
		}
	}

	public void setOnTrueCheckedListener(OnTrueCheckedListener listener) {
		checkedListener = listener;
	}

	public interface OnTrueCheckedListener {
		public void onTrueChecked(TripListItemView listItem);
	}
	
	public interface OnUnlockClickListener {
		public void onUnlockClicked(TripListItemView listItem);
	}
	public String getCityName() {
		return currCityName;
	}
	
	/**
	 * Clears every row, then checks the match. That check goes through the row's listener, which
	 * unchecks the rest and notifies the outer listener if one is set. Rows whose unlock button is
	 * not GONE are never checked here.
	 */
	public void setChecked(String tripId) {
		int childCount = llContent.getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			TripListItemView currItem = (TripListItemView) llContent.getChildAt(i);
			currItem.setCheckbox(false);
			if(currItem.getTrip().getId().equals(tripId) && currItem.getUb().getVisibility() == View.GONE){
				currItem.setCheckbox(true);
				
			}
		}
	}
	
	public void setUnlockClickListener(OnUnlockClickListener unlockClickListener) {
		this.unlockClickListener = unlockClickListener;
	}


}
