/*
 * Factory for two-button alert dialogs that force a choice: the caller gets the dialog unshown,
 * and both button clicks are forwarded to one Callback.
 */
package com.brivevo.ctplib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialogs that neither Back nor an outside touch can dismiss; only their buttons close
 * them.
 */
public class NonCancelableDialog {

	public interface Callback {
		void onPositiveClick();

		void onNegativeClick();
	}

	/**
	 * Builds an unshown dialog with the message and two buttons; each button closes it and calls
	 * its callback method. The same instance may be shown again.
	 */
	public static AlertDialog getInstancePositiveNegativeButton(Context context, String message, String positiveText,
			String negativeText, final Callback callback) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog dismisses itself after a button click, so the callback does
						// not need to close it.
						callback.onPositiveClick();
					}
				})
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onNegativeClick();
					}
				})
				.create();
		// With cancel turned off, Back does nothing; callback must be non-null, since a click
		// calls it without a check.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
