/*
 * Holds the basic data of a place (its id, city, type, subtype and name) and moves it between
 * three forms: an Android Parcel, a database Cursor row and ContentValues for insert or update.
 * Each conversion handles these five base fields in a fixed order and then calls an abstract hook
 * so a subclass adds its own fields to the same Parcel, row or ContentValues.
 */
package com.brivevo.ctplib.abstracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.interfaces.DBCompatible;

/**
 *
 * Trieda obsahujuca hlavne vlastnosti miesta
 *
 */
public abstract class AbstractBasicPlace implements Parcelable, DBCompatible {
	protected long id;
	protected long cityId;
	protected long typeId;
	protected long subtypeId;
	protected String name;

	/**
	 * -1 marks each id as not yet set, and the name starts empty rather than null.
	 */
	public AbstractBasicPlace() {
		super();
		this.id = -1;
		this.name = "";
		this.subtypeId = -1;
		this.typeId = -1;
		this.cityId = -1;
	}

	/**
	 * The abstract hook runs while this superclass constructor is still executing, before the
	 * subclass constructor body.
	 */
	protected AbstractBasicPlace(Parcel in) {
		readFromParcel(in);
	}

	public AbstractBasicPlace(Cursor c) {
		setValuesFromCursor(c);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public long getCityId() {
		return cityId;
	}
	
	public void setCityId(long cityId) {
		this.cityId = cityId;
	}
	
	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	public long getSubtypeId() {
		return subtypeId;
	}

	public void setSubtypeId(long subtypeId) {
		this.subtypeId = subtypeId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly, because a Parcel is read back by
		// position and not by key.
		dest.writeLong(id);
		dest.writeLong(cityId);
		dest.writeLong(typeId);
		dest.writeLong(subtypeId);
		dest.writeString(name);
		externalWriteToParcel(dest, flags);
	}

	private void readFromParcel(Parcel in) {
		id = in.readLong();
		cityId = in.readLong();
		typeId = in.readLong();
		subtypeId = in.readLong();
		name = in.readString();

		externalReadFromParcel(in);
	}

	/**
	 * nacita z daneho kurzora data do AbstractBasicPlace, dolezite, aby sa
	 * potrebne stlpce nachadzali v danom kurzore
	 * @param c kurzor, ktory obsahuje potrebne data
	 *
	 */
	@Override
	public void setValuesFromCursor(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		cityId = c.getLong(c.getColumnIndex("city_id"));
		typeId = c.getLong(c.getColumnIndex("typeid"));
		// subtypeid is kept as text, as getContentValues writes it, so it is parsed here; a null
		// or non-numeric value makes Long.valueOf throw NumberFormatException.
		subtypeId = Long.valueOf(c.getString(c.getColumnIndex("subtypeid")));
		name = c.getString(c.getColumnIndex("name"));
		// A null name from the row becomes "", the same default the no-argument constructor uses.
		if (name == null) {
			name = "";
		}
		externalSetValuesFromCursor(c);
		
	}
	
	/**
	 * nacitavanie vlastnych premennych skrz Parcel
	 */
	protected abstract void externalReadFromParcel(Parcel in);

	/**
	 * pisanie vlastnych premennych skrz Parcel
	 */
	protected abstract void externalWriteToParcel(Parcel dest, int flags);

	/**
	 * nacitavanie z kurzora z databazy
	 */
	protected abstract void externalSetValuesFromCursor(Cursor c);

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		// These keys are the same column names setValuesFromCursor reads, so a row written from
		// these values can be loaded back.
		cv.put("_id", id);
		cv.put("city_id", cityId);
		cv.put("typeid", typeId);
		cv.put("subtypeid", String.valueOf(subtypeId));
		cv.put("name", name);
		externalFillContentValues(cv);
		return cv;
	}

	/**
	 * ohladne vlastnych premennych naplni ContentValues pre insert/update
	 */
	protected abstract void externalFillContentValues(ContentValues cv);

}
