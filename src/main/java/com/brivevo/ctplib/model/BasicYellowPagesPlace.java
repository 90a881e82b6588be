/*
 * Concrete place type whose four extension hooks are empty, so parceling, cursor loading and
 * ContentValues filling carry only the state that AbstractBasicPlace handles.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.abstracts.AbstractBasicPlace;

public class BasicYellowPagesPlace extends AbstractBasicPlace {

	/**
	 * Parcelable requires this static creator; it rebuilds instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public BasicYellowPagesPlace createFromParcel(Parcel in) {
			return new BasicYellowPagesPlace(in);
		}

		public BasicYellowPagesPlace[] newArray(int size) {
			return new BasicYellowPagesPlace[size];
		}
	};

	public BasicYellowPagesPlace() {
		super();
	}

	public BasicYellowPagesPlace(Parcel in) {
		super(in);
	}

	public BasicYellowPagesPlace(Cursor cursor) {
		super(cursor);
	}

	/**
	 * Writes nothing, so the matching externalReadFromParcel must also read nothing.
	 */
	@Override
	protected void externalWriteToParcel(Parcel dest, int flags) {}

	@Override
	protected void externalReadFromParcel(Parcel in) {}

	@Override
	protected void externalSetValuesFromCursor(Cursor cursor) {}

	@Override
	protected void externalFillContentValues(ContentValues values) {}
}
