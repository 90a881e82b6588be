/*
 * Extends AbstractBasicPlace with descriptive text, address, url, three attribute values, a
 * trip-only flag, coordinates, an update stamp and image urls. It supplies the external* hooks
 * that read and write these extra fields for Parcel, Cursor and ContentValues. The base class
 * constructors take the Parcel or Cursor, and fields held by the base class, such as name used by
 * toString, are handled there. The image list is kept in the Parcel but none of the columns mapped
 * here holds it, so a place built from a Cursor gets a new empty list.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.abstracts.AbstractBasicPlace;

import java.util.ArrayList;

public class YellowPagesPlace extends AbstractBasicPlace {

    private String description;
    private String address;
    private String url;
    private String attributeValue1;
    private String attributeValue2;
    private String attributeValue3;
    /**
     * Stored in the tripsOnly column as an int.
     */
    private int tripOnly;
    private double lat;
    private double lon;
    private String updatedOn;
    private ArrayList<String> imageUrlList;

    /**
     * Gives every field a non-null default so a place built in code, as in
     * TripVisit.fromMyTripVisit, can be stored or parcelled without null strings.
     */
    public YellowPagesPlace () {
        super();
        description = "";
        address = "";
        url = "";
        attributeValue1 = "";
        attributeValue2 = "";
        attributeValue3 = "";
        tripOnly = 0;
        lat = 0;
        lon = 0;
        updatedOn = "";
        imageUrlList = new ArrayList<>();
    }

    protected YellowPagesPlace(Parcel in) {
        super(in);
    }


    public YellowPagesPlace(Cursor c) {
        super(c);
        // Assigned after super(c) so the list exists whatever the row held, since no column read
        // here carries images.
        imageUrlList = new ArrayList<String>();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAttributeValue1() {
        return attributeValue1;
    }

    public void setAttributeValue1(String attributeValue1) {
        this.attributeValue1 = attributeValue1;
    }

    public String getAttributeValue2() {
        return attributeValue2;
    }

    public void setAttributeValue2(String attributeValue2) {
        this.attributeValue2 = attributeValue2;
    }

    public String getAttributeValue3() {
        return attributeValue3;
    }

    public void setAttributeValue3(String attributeValue3) {
        this.attributeValue3 = attributeValue3;
    }

    public int getTripOnly() {
        return tripOnly;
    }

    public void setTripOnly(int tripsOnly) {
        this.tripOnly = tripsOnly;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setImageUrlList(ArrayList<String> imageUrlList) {
        this.imageUrlList = imageUrlList;
    }

    public ArrayList<String> getImageUrlList() {
        return imageUrlList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Uses the name field from the base class, so string conversion shows the place name, or
        // null if none is set.
        return this.name;
    }

    @Override
    protected void externalReadFromParcel(Parcel in) {
        this.description = in.readString();
        this.address = in.readString();
        this.url = in.readString();
        this.attributeValue1 = in.readString();
        this.attributeValue2 = in.readString();
        this.attributeValue3 = in.readString();
        this.tripOnly = in.readInt();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.updatedOn = in.readString();
        // Each url is read back as a String using String's class loader.
        this.imageUrlList = in.readArrayList(String.class.getClassLoader());
    }

    @Override
    protected void externalWriteToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeString(this.address);
        dest.writeString(this.url);
        dest.writeString(this.attributeValue1);
        dest.writeString(this.attributeValue2);
        dest.writeString(this.attributeValue3);
        dest.writeInt(this.tripOnly);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeString(this.updatedOn);
        dest.writeList(this.imageUrlList);
    }

    @Override
    protected void externalSetValuesFromCursor(Cursor cursor) {
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        if(this.description==null){
            this.description = "";
        }
        this.address = cursor.getString(cursor.getColumnIndex("address"));
        this.url = cursor.getString(cursor.getColumnIndex("url"));
        this.attributeValue1 = cursor.getString(cursor.getColumnIndex("attributeValue1"));
        this.attributeValue2 = cursor.getString(cursor.getColumnIndex("attributeValue2"));
        this.attributeValue3 = cursor.getString(cursor.getColumnIndex("attributeValue3"));
        // The column is named tripsOnly while the field is tripOnly.
        this.tripOnly = cursor.getInt(cursor.getColumnIndex("tripsOnly"));
        this.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
        this.updatedOn = cursor.getString(cursor.getColumnIndex("updatedOn"));
    }

    @Override
    protected void externalFillContentValues(ContentValues values) {
        values.put("description", this.description);
        values.put("address", this.address);
        values.put("url", this.url);
        values.put("attributeValue1", this.attributeValue1);
        values.put("attributeValue2", this.attributeValue2);
        values.put("attributeValue3", this.attributeValue3);
        values.put("tripsOnly", this.tripOnly);
        // A coordinate of exactly 0 counts as unset and is left out, so an insert uses the column
        // default and an update keeps the stored value. For example, lat 0 and lon 12.5 put only
        // lon.
        if(this.lat != 0) {
            values.put("lat", this.lat);
        }
        if(this.lon != 0) {
            values.put("lon", this.lon);
        }
        values.put("updatedOn", this.updatedOn);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public YellowPagesPlace createFromParcel(Parcel in) {
            return new YellowPagesPlace(in);
        }

        public YellowPagesPlace[] newArray(int size) {
            return new YellowPagesPlace[size];
        }
    };
}
