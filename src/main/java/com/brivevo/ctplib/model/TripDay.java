/*
 * Holds one day of a trip: its id, date string, timezone fields, owning trip id and an ordered
 * list of TripVisit entries. An instance is filled from a GsonDay via fromMyTripDay, from a
 * database row via the Cursor constructor, or from a Parcel. It is written back through
 * getContentValues or writeToParcel. The database row holds only the scalar fields, while the
 * visit list travels in the Parcel and in fromMyTripDay, so a day loaded from a Cursor starts with
 * an empty list.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivevo.ctplib.api.model.GsonDay;
import com.brivevo.ctplib.api.model.GsonVisit;
import com.brivevo.ctplib.interfaces.DBCompatible;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

import java.util.ArrayList;

public class TripDay implements Parcelable, DBCompatible {
    /**
     * Base of the log tag that getContentValues extends with its own method name.
     */
    private final static String BASIC_TAG = TripDay.class.getName();

    private String id;
    private String date;
    private int timezoneType;
    private String timezone;
    private String tripId;
    private ArrayList<TripVisit> visitList;

    /**
     * Starts every field non-null, with an empty visit list, so setters or fromMyTripDay can be
     * applied right away.
     */
    public TripDay() {
        id = "";
        date = "";
        timezoneType = 0;
        timezone = "";
        tripId = "";
        visitList = new ArrayList<>();
    }

    public TripDay(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Only the id is set here; the other fields keep Java defaults, so the strings and the visit
     * list are null.
     */
    public TripDay(String id) {
        this.id = id;
    }


    public TripDay(Cursor c) {
        // The list is created first because setValuesFromCursor reads only scalar columns and
        // never fills it.
        this.visitList = new ArrayList<>();
        setValuesFromCursor(c);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTimezoneType() {
        return timezoneType;
    }

    public void setTimezoneType(int timezoneType) {
        this.timezoneType = timezoneType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public ArrayList<TripVisit> getVisitList() {
        return visitList;
    }

    public void setVisitList(ArrayList<TripVisit> visitList) {
        this.visitList = visitList;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    /**
     * Copies date, id and timezone fields from the nested date object and converts each GsonVisit
     * into a TripVisit. Visits are appended to the current list, so calling this twice on one
     * object lists each visit twice; tripId is not touched. Returns this so the call can follow a
     * constructor.
     */
    public TripDay fromMyTripDay(GsonDay day) {
        this.date = day.date.date;
        this.id = day.id;
        this.timezone = day.date.timezone;
        this.timezoneType = day.date.timezone_type;
        for (GsonVisit gVisit : day.visitList) {
            TripVisit visit = new TripVisit().fromMyTripVisit(gVisit);
            this.visitList.add(visit);
        }
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(date);
        dest.writeInt(timezoneType);
        dest.writeString(timezone);
        dest.writeList(visitList);
        dest.writeString(tripId);
    }

    public static final Creator CREATOR = new Creator() {
        public TripDay createFromParcel(Parcel in) {
            return new TripDay(in);
        }

        public TripDay[] newArray(int size) {
            return new TripDay[size];
        }
    };

    private void readFromParcel(Parcel in) {
        id = in.readString();
        date = in.readString();
        timezoneType = in.readInt();
        timezone = in.readString();
        // Elements are rebuilt with TripVisit's class loader, so the list holds TripVisit objects
        // created through its CREATOR.
        visitList = in.readArrayList(TripVisit.class.getClassLoader());
        tripId = in.readString();
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("_id"));
        timezone = cursor.getString(cursor.getColumnIndex("timezone"));
        timezoneType = cursor.getInt(cursor.getColumnIndex("timezone_type"));
        date = cursor.getString(cursor.getColumnIndex("date"));
        tripId = cursor.getString(cursor.getColumnIndex("trip_id"));
    }

    @Override
    public ContentValues getContentValues() {
        // The tag joins the class name and the method name through PathUtil for the log line
        // below.
        String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "getContentValues"});
        ContentValues values = new ContentValues();
        values.put("_id", this.id);
        values.put("timezone", this.timezone);
        values.put("timezone_type", this.timezoneType);
        values.put("date", this.date);
        values.put("trip_id", this.tripId);

        LogUtil.log(Log.INFO, TAG, "tripId : " + this.tripId);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Days are equal when their ids match; every other field is ignored, and the hash follows the id.
        return o instanceof TripDay && ((TripDay) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
