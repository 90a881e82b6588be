package com.brivevo.ctplib.interfaces;

/**
 * Implemented by objects that can describe their fields for log output.
 */
public interface Loggable {

	/**
	 * Print the values of the object's fields of interest.
	 * 
	 * @return The string representation.
	 */
	public String toLog();
}
