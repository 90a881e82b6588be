/*
 * Wraps a fixed string array for Spinners, using the platform's own row layouts for both the
 * closed spinner and its dropdown list.
 */
package com.brivevo.ctplib.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A Spinner adapter that shows each string in the platform's spinner rows; getItem returns the
 * string.
 */
public class SimpleTextAdapter extends ArrayAdapter<String> {

	public SimpleTextAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

}
