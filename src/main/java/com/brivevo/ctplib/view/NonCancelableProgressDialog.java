/*
 * Progress dialog with an indeterminate indicator that back press and outside touches cannot
 * dismiss.
 */
package com.brivevo.ctplib.view;

import android.app.ProgressDialog;
import android.content.Context;

public class NonCancelableProgressDialog extends ProgressDialog {

	public NonCancelableProgressDialog(Context context) {
		super(context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setIndeterminate(true);
	}

}
