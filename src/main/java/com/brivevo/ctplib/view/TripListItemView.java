/*
 * One trip row inflated from a layout: an edit field showing a date label, a checkbox and an
 * unlock button. generateItem binds the trip that both callbacks report. The checkbox forwards
 * only changes to checked, so unchecking never notifies; the unlock button forwards every click.
 * When a listener is null, its events are dropped.
 */
package com.brivevo.ctplib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.util.ResourcesUtils;

public class TripListItemView extends LinearLayout {

	private Context context;

	private EditText et;
	private CheckBox cb;
	private OnTrueCheckedListener checkedListener;
	private Trip trip;
	private OnUnlockClickListener unlockClickListener;
	private Button ub;

	public TripListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public TripListItemView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		View.inflate(context, R.layout.trip_list_item, this);
		// init variables
		initVariables();
		// init listeners
		initListeners();
	}

	private void initVariables() {
		et = (EditText) findViewById(R.id.et_trip_list_item);
		et.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context,
				"bg_settings_text_field"));
		cb = (CheckBox) findViewById(R.id.cb_trip_list_item);
		cb.setButtonDrawable(ResourcesUtils.getCheckedUncheckedDrawable(
				context, "bg_cb"));
		
		ub = (Button) findViewById(R.id.unlock_button);
	}

	private void initListeners() {
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Fires for programmatic setChecked calls as well as taps, since Android reports
				// any state change. The trip is whatever generateItem last bound, so it is null
				// before that call.
				if (checkedListener != null && isChecked) {
					checkedListener.onTrueChecked(trip);
				}
			}

		});
		
		ub.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (unlockClickListener != null) {
					unlockClickListener.onUnlockClick(trip);
				}
			}
			
		});
	}

	/**
	 * The dates text is shown as given; the caller formats it.
	 */
	public void generateItem(Trip trip, String dates) {
		this.trip = trip;
		et.setText(dates);
	}

	public void setCheckbox(boolean checked) {
		cb.setChecked(checked);
	}

	public boolean isChecked() {
		return cb.isChecked();
	}

	public void setOnTrueCheckedListener(OnTrueCheckedListener listener) {
		checkedListener = listener;
	}

	public interface OnTrueCheckedListener {
		public void onTrueChecked(Trip trip);
	}
	
	public interface OnUnlockClickListener {
		public void onUnlockClick(Trip trip);
	}

	public Trip getTrip() {
		return trip;
	}
	
	public OnUnlockClickListener getUnlockClickListener() {
		return unlockClickListener;
	}
	
	public void setUnlockClickListener(
			OnUnlockClickListener unlockClickListener) {
		this.unlockClickListener = unlockClickListener;
	}
	
	/**
	 * Exposed so the list can read the button's visibility when deciding whether a row may be
	 * checked.
	 */
	public Button getUb() {
		return ub;
	}

}
