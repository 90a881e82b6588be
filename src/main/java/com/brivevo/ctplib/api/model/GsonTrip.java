/*
 * Gson model of a whole trip, where the annotations map JSON keys such as "cityname" and
 * "tripdays" onto camel-case fields. A null or empty dayList makes the task methods discard the
 * trip.
 */
package com.brivevo.ctplib.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson object for a trip in API responses
 */
public class GsonTrip {
	
	public String id;

	@SerializedName("paid")
	public Boolean isPaid;
	
	@SerializedName("cityname")
	public String cityName;
	
	public double price;
	
	public String currency;
	
	@SerializedName("cityid")
	public long cityId;
	
	@SerializedName("tripdays")
	public ArrayList<GsonDay> dayList;
}
