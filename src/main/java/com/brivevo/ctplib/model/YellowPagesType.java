/*
 * Describes a top-level category with an id, a name, the labels of three attributes, and trip-only
 * and filter flags. It is built from a Cursor, a Parcel or code, and written back as ContentValues
 * or a Parcel. The filter flag lives only in memory and in the Parcel, and the database mapping
 * skips it, so a type loaded from a row has filter false. Equality and hashing use the id alone.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.interfaces.DBCompatible;
import com.brivevo.ctplib.util.TypeUtil;

public class YellowPagesType implements Parcelable, DBCompatible {

    private long id;
    private String name;
    private String attributeName1;
    private String attributeName2;
    private String attributeName3;
    private boolean tripsOnly;
    private boolean filter;

    public YellowPagesType() {
        // -1 marks a type not yet given an id, with all text fields empty rather than null.
        id = -1;
        name = "";
        attributeName1 = "";
        attributeName2 = "";
        attributeName3 = "";
        tripsOnly = false;
        filter = false;
    }

    /**
     * Only the id is set; the strings stay null and both flags false, which is enough for equals
     * and hashCode, as both look only at the id.
     */
    public YellowPagesType(long typeId) {
        this.id = typeId;
    }

    public YellowPagesType(Parcel in) {
        readFromParcel(in);
    }

    public YellowPagesType(Cursor c) {
        setValuesFromCursor(c);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttributeName1() {
        return attributeName1;
    }

    public void setAttributeName1(String attributeName1) {
        this.attributeName1 = attributeName1;
    }

    public String getAttributeName2() {
        return attributeName2;
    }

    public void setAttributeName2(String attributeName2) {
        this.attributeName2 = attributeName2;
    }

    public String getAttributeName3() {
        return attributeName3;
    }

    public void setAttributeName3(String attributeName3) {
        this.attributeName3 = attributeName3;
    }

    public boolean getTripsOnly() {
        return tripsOnly;
    }

    public void setTripsOnly(boolean tripsOnly) {
        this.tripsOnly = tripsOnly;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // Order must match writeToParcel; each boolean comes back true only when it was written as
        // 1.
        id = in.readLong();
        name = in.readString();
        attributeName1 = in.readString();
        attributeName2 = in.readString();
        attributeName3 = in.readString();
        tripsOnly = in.readInt() == 1;
        filter = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(attributeName1);
        dest.writeString(attributeName2);
        dest.writeString(attributeName3);
        dest.writeInt(tripsOnly ? 1 : 0);
        dest.writeInt(filter ? 1 : 0);
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        // Unlike YellowPagesSubtype, _id is read as a long here and written as a long in
        // getContentValues.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        attributeName1 = cursor.getString(cursor.getColumnIndex("attributeName1"));
        attributeName2 = cursor.getString(cursor.getColumnIndex("attributeName2"));
        attributeName3 = cursor.getString(cursor.getColumnIndex("attributeName3"));
        // tripsOnly is stored as an int and converted through TypeUtil; filter has no column and
        // keeps its default false.
        tripsOnly = TypeUtil.convertIntToBool(cursor.getInt(cursor.getColumnIndex("tripsOnly")));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("attributeName1", attributeName1);
        values.put("attributeName2", attributeName2);
        values.put("attributeName3", attributeName3);
        values.put("tripsOnly", TypeUtil.convertBoolToInt(tripsOnly));
        return values;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Types are equal when their ids match; every other field is ignored, and the hash follows the id.
        return o instanceof YellowPagesType && ((YellowPagesType) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // Mixes the high and low 32 bits of the id, as Long.hashCode does; for example, id 3 gives
        // 3.
        return (int) (id ^ (id >>> 32));
    }

    public static final Creator CREATOR = new Creator() {
        public YellowPagesType createFromParcel(Parcel in) {
            return new YellowPagesType(in);
        }

        public YellowPagesType[] newArray(int size) {
            return new YellowPagesType[size];
        }
    };
}
