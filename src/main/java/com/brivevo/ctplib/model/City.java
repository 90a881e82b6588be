/*
 * Parcelable, database-row and server-JSON model of a city, holding an id, a name and two update
 * stamps. The same four fields move in a fixed order through the parcel, and by column name
 * through the cursor and ContentValues. Equality and hashing use only the id.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.interfaces.DBCompatible;
import com.google.gson.annotations.SerializedName;

/**
 * A city, as listed by the server and stored in the City table. lastUpdateDate is the version of
 * the city data stored locally, availableUpdateDate the newest version on the server. is_paid is
 * left to DBAdapter (updateCityIsPaid, isCityPaid), so saving a City never changes it.
 */
public class City implements Parcelable, DBCompatible {

    private long id;
    private String name;
    private int lastUpdateDate;
    // The server's "lastUpdate", as CitiesScreen.insertUpdateInfoInDB stores it.
    @SerializedName("lastUpdate")
    private int availableUpdateDate;

    public City() {
        // -1 marks an id that has not been set.
        id = -1;
        name = "";
        lastUpdateDate = 0;
        availableUpdateDate = 0;
    }

    /**
     * Used by CREATOR to rebuild a city written by writeToParcel.
     */
    public City(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The cursor must sit on a row that holds the four columns named in setValuesFromCursor.
     */
    public City(Cursor c) {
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

    public int getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(int lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getAvailableUpdateDate() {
        return availableUpdateDate;
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        lastUpdateDate = in.readInt();
        availableUpdateDate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(lastUpdateDate);
        dest.writeInt(availableUpdateDate);
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        // getColumnIndex gives -1 for a missing column and the getter then fails, so every query
        // must select all four columns.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        lastUpdateDate = cursor.getInt(cursor.getColumnIndex("last_update_date"));
        availableUpdateDate = cursor.getInt(cursor.getColumnIndex("available_update_date"));
    }

    /**
     * "_id" is included, so a city keeps the server's id when inserted.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("last_update_date", lastUpdateDate);
        values.put("available_update_date", availableUpdateDate);
        return values;
    }

    @Override
    public String toString() {
        // Adapters that show objects through toString, such as ArrayAdapter, list the city by its
        // name.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Cities are equal when their ids match; every other field is ignored, and the hash follows the id.
        return o instanceof City && ((City) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // Same formula as Long.hashCode: id 5 gives 5, and id -1 gives 0 because its two 32-bit
        // halves cancel out.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Parcelable requires this static field; it rebuilds cities through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
