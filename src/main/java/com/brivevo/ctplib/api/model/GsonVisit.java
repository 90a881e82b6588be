/*
 * Gson model of one visit within a day, mapping snake_case keys such as "arrival_time" and
 * "visiting_duration" onto fields, with "poiid" filling poiId and the position given as lat and
 * lon.
 */
package com.brivevo.ctplib.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson object for a visit in API responses
 */
public class GsonVisit {

	public String id;
	public String name;

	@SerializedName("poiid")
	public long poiId;
	
	public long typeId;
	public long subTypeId;
	public String description;
	/**
	 * Gson leaves this null when the key is missing from the JSON.
	 */
	public String[] images;
	
	public double lat;
	public double lon;
	
	@SerializedName("arrival_time")
	public int arrivalTime;
	
	@SerializedName("start_time")
	public int startTime;
	
	@SerializedName("leave_time")
	public int leaveTime;
	
	@SerializedName("visiting_duration")
	public int visitingDuration;
}
