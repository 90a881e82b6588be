/*
 * Builds the confirmation shown before paying for a trip: the price and currency are formatted
 * into a string resource, and only the positive button reaches the listener.
 */
package com.brivevo.ctplib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.view.TripListItemView;

/**
 * Asks the user to pay for a locked trip.
 */
public class PayForTripDialog {

	public interface PayForTripOkListener {
		void payForTrip();
	}

	/**
	 * Builds an unshown dialog naming the trip's price and currency. OK calls
	 * listener.payForTrip(); Cancel only closes the dialog. The callers reset the list's checked
	 * row themselves, so item is not touched here.
	 */
	public static AlertDialog create(Trip trip, TripListItemView item, Context context,
			final PayForTripOkListener listener) {
		// The trip's price and currency fill the message resource's two format arguments in that
		// order; Cancel has a null listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.msg_settings_lock_or_pay, trip.getPrice(), trip.getCurrency()))
				.setPositiveButton(R.string.btn_settings_lock_or_pay_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.payForTrip();
					}
				})
				.setNegativeButton(R.string.btn_settings_lock_or_pay_cancel, null)
				.create();
	}

}
