package com.brivevo.ctplib.interfaces;

/**
 * Callback run when an operation ends, passing a value of type T.
 */
public interface OnEndListener<T> {

	/**
	 * To handle the end of an operation.
	 * 
	 * @param object
	 *            An object.
	 */
	public void onEndListener(T object);
}
