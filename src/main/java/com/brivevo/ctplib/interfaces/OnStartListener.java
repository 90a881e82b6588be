/*
 * Declares a single no-argument, no-result method, onStart.
 */
package com.brivevo.ctplib.interfaces;

public interface OnStartListener {
	public void onStart();
}
