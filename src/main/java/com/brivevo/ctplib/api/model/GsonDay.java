/*
 * Gson model of one trip day: an id, its date, and the list of visits read from the JSON key
 * "visits".
 */
package com.brivevo.ctplib.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson object for a trip day in API responses
 */
public class GsonDay {
	
	public String id;
	public GsonDate date;
	
	@SerializedName("visits")
	public ArrayList<GsonVisit> visitList;
}
