/*
 * Contract for models that fill themselves from a database Cursor and produce ContentValues.
 */
package com.brivevo.ctplib.interfaces;

import android.content.ContentValues;
import android.database.Cursor;

public interface DBCompatible {
	public void setValuesFromCursor(Cursor cursor);

	public ContentValues getContentValues();
}
