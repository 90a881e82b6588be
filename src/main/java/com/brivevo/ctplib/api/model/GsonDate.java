/*
 * Holds a date string together with its timezone type and timezone name.
 */
package com.brivevo.ctplib.api.model;

/**
 * Gson object for 'date' field
 */
public class GsonDate {	
	public String date;
	public int timezone_type;
	public String timezone;
}
