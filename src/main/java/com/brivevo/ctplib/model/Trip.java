/*
 * Holds a trip (id, payment flag, price, currency, city and its days) and converts it to and from
 * Parcels, database rows and the GSON API model. fromMyTrip copies an API trip into a new Trip and
 * looks up the city name through DBAdapter. The Cursor constructor and setValuesFromCursor read a
 * row, and getContentValues writes one. The three conversions carry different subsets of the
 * fields, so a round trip through one of them does not restore the rest. Equality and hashing use
 * the id alone.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.api.model.GsonDay;
import com.brivevo.ctplib.api.model.GsonTrip;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.interfaces.DBCompatible;

import java.util.ArrayList;

/**
 * The trip model class
 */
public class Trip implements Parcelable, DBCompatible {

	private String id;
	private Boolean isPaid; // true, false
	private double price;
	private String currency;
	private long cityId;
	private ArrayList<TripDay> dayList;
	private City city;

	public ArrayList<TripDay> getDayList() {
		return dayList;
	}

	public void setDayList(ArrayList<TripDay> dayList) {
		this.dayList = dayList;
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getIsPaid() {
		return isPaid;
	}

	public void setIsPaid(Boolean isPaid) {
		this.isPaid = isPaid;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getCityId() {
		return cityId;
	}

	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public Trip() {
		this.id = "";
		this.isPaid = false;
		this.price = 0;
		this.currency = "";
		this.cityId = -1;
		this.dayList = new ArrayList<TripDay>();
	}

	/**
	 * Unlike the no-argument constructor, this one leaves dayList, city and isPaid null, price 0
	 * and cityId 0.
	 */
	public Trip(String id) {
		this.id = id;
	}

	public Trip(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * dayList and city are created empty here because setValuesFromCursor fills only id, price,
	 * currency and cityId.
	 */
	public Trip(Cursor cursor) {
		dayList = new ArrayList<TripDay>();
		city = new City();
		setValuesFromCursor(cursor);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Trip createFromParcel(Parcel in) {
			return new Trip(in);
		}

		public Trip[] newArray(int size) {
			return new Trip[size];
		}
	};

	/**
	 * Builds and returns a new Trip and leaves the instance it is called on unchanged. The adapter
	 * is closed in finally even if the city lookup throws.
	 */
	public Trip fromMyTrip(GsonTrip myTrip, Context ctx) {
		Trip curTrip = new Trip();
		City city = new City();
		city.setId(myTrip.cityId);

		DBAdapter adapter = new DBAdapter(ctx);
		adapter.open();
		try {
			city.setName(adapter.getCityById(myTrip.cityId).getName());
		} finally {
			adapter.close();
		}

		curTrip.setCity(city);
		curTrip.setCityId(myTrip.cityId);
		curTrip.setCurrency(myTrip.currency);
		curTrip.setId(myTrip.id);
		curTrip.setIsPaid(myTrip.isPaid);
		curTrip.setPrice(myTrip.price);
		ArrayList<TripDay> dayList = new ArrayList<TripDay>();
		for (GsonDay dayModel : myTrip.dayList) {
			TripDay tripDay = new TripDay().fromMyTripDay(dayModel);
			dayList.add(tripDay);
		}
		curTrip.setDayList(dayList);
		return curTrip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only id, dayList and city are written, and readFromParcel must read them in this same
		// order; price, currency, cityId and isPaid are lost across a Parcel.
		dest.writeString(this.id);
		dest.writeList(this.dayList);
		dest.writeParcelable(this.city, flags);
	}

	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		this.dayList = in.readArrayList(TripDay.class.getClassLoader());
		this.city = in.readParcelable(City.class.getClassLoader());
	}

	@Override
	public void setValuesFromCursor(Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndex("_id"));
		this.price = cursor.getDouble(cursor.getColumnIndex("price"));
		this.currency = cursor.getString(cursor.getColumnIndex("currency"));
		this.cityId = cursor.getLong(cursor.getColumnIndex("cityId"));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", this.id);
		values.put("is_paid", this.isPaid);
		values.put("price", this.price);
		values.put("currency", this.currency);
		// A cityId of 0 or less, such as the default -1, falls back to city.getId(), so city must
		// be set in that case.
		values.put("cityId", (this.cityId > 0) ? this.cityId : this.city.getId());
		return values;
	}

	@Override
	public boolean equals(Object o) {
		// Compares by id only, and the hash follows the id. Anything but a Trip is not equal; a Trip
		// argument must have a non-null id.
		return o instanceof Trip && ((Trip) o).getId().equals(this.id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0.
		return this.id == null ? 0 : this.id.hashCode();
	}
}
