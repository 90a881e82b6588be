/*
 * Holds one visit within a trip day: the point of interest id, four integer timing fields, the id
 * of the owning day and, optionally, the YellowPagesPlace being visited. fromMyTripVisit turns a
 * GsonVisit into a visit and builds the place from the same data. The Cursor constructor and
 * getContentValues map the scalar fields to columns such as visit_id and trip_day_id, while the
 * place is carried only in the Parcel.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.api.model.GsonVisit;
import com.brivevo.ctplib.interfaces.DBCompatible;

import java.util.ArrayList;
import java.util.Arrays;

public class TripVisit implements Parcelable, DBCompatible {

    private String id = "";
    /**
     * -1 marks a visit with no point of interest set yet.
     */
    private long poiId = -1;
    private int arrivalTime = 0;
    private int startTime = 0;
    private int visitingDuration = 0;
    private int leaveTime = 0;
    /**
     * Stays null unless set, filled by fromMyTripVisit or read from a Parcel; the database mapping
     * neither reads nor writes it.
     */
    private YellowPagesPlace place;
    private String tripDayId = "";

    public TripVisit() {}

    public TripVisit(Parcel in) {
        readFromParcel(in);
    }

    public TripVisit(Cursor c) {
        setValuesFromCursor(c);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(int arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getVisitingDuration() {
        return visitingDuration;
    }

    public void setVisitingDuration(int visitingDuration) {
        this.visitingDuration = visitingDuration;
    }

    public int getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(int leaveTime) {
        this.leaveTime = leaveTime;
    }

    public YellowPagesPlace getPlace() {
        return place;
    }

    public void setPlace(YellowPagesPlace place) {
        this.place = place;
    }

    public String getTripDayId() {
        return tripDayId;
    }

    public void setTripDayId(String tripDayId) {
        this.tripDayId = tripDayId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(poiId);
        dest.writeInt(arrivalTime);
        dest.writeInt(startTime);
        dest.writeInt(visitingDuration);
        dest.writeInt(leaveTime);
        dest.writeParcelable(place, flags);
        dest.writeString(tripDayId);
    }

    public static final Creator CREATOR = new Creator() {
        public TripVisit createFromParcel(Parcel in) {
            return new TripVisit(in);
        }

        public TripVisit[] newArray(int size) {
            return new TripVisit[size];
        }
    };

    private void readFromParcel(Parcel in) {
        id = in.readString();
        poiId = in.readLong();
        arrivalTime = in.readInt();
        startTime = in.readInt();
        visitingDuration = in.readInt();
        leaveTime = in.readInt();
        // The place's class loader lets the Parcel find YellowPagesPlace's CREATOR.
        place = in.readParcelable(YellowPagesPlace.class.getClassLoader());
        tripDayId = in.readString();
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        // The id comes from visit_id rather than _id, matching the key getContentValues writes.
        this.id = cursor.getString(cursor.getColumnIndex("visit_id"));
        this.poiId = cursor.getLong(cursor.getColumnIndex("poi_id"));
        this.arrivalTime = cursor.getInt(cursor.getColumnIndex("arrival_time"));
        this.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
        this.visitingDuration = cursor.getInt(cursor.getColumnIndex("visiting_duration"));
        // The leave time is stored under the column leaving_time.
        this.leaveTime = cursor.getInt(cursor.getColumnIndex("leaving_time"));
        this.tripDayId = cursor.getString(cursor.getColumnIndex("trip_day_id"));
    }

    @Override
    public ContentValues getContentValues() {
        // Writes every scalar field, including the default -1 poi id and empty day id when they
        // were never set; the place is not part of this row.
        ContentValues values = new ContentValues();

        values.put("visit_id", this.id);
        values.put("poi_id", this.poiId);
        values.put("arrival_time", this.arrivalTime);
        values.put("start_time", this.startTime);
        values.put("visiting_duration", this.visitingDuration);
        values.put("leaving_time", this.leaveTime);
        values.put("trip_day_id", this.tripDayId);

        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Visits are equal when their ids match, and the hash follows the id.
        return o instanceof TripVisit && ((TripVisit) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Copies id, times and poi id, then builds a fresh YellowPagesPlace whose id is the same poi
     * id, so visit and place stay linked. tripDayId is not set here and keeps its current value.
     * Returns this for chaining after the constructor.
     */
    public TripVisit fromMyTripVisit(GsonVisit gVisit) {
        this.id = gVisit.id;
        this.arrivalTime = gVisit.arrivalTime;
        this.leaveTime = gVisit.leaveTime;
        this.poiId = gVisit.poiId;
        this.startTime = gVisit.startTime ;
        this.visitingDuration = gVisit.visitingDuration;
        YellowPagesPlace place = new YellowPagesPlace();
        place.setDescription(gVisit.description);
        place.setName(gVisit.name);
        place.setLat(gVisit.lat);
        place.setLon(gVisit.lon);
        place.setId(gVisit.poiId);
        place.setTypeId(gVisit.typeId);
        place.setSubtypeId(gVisit.subTypeId);
        // When images is null the place keeps the empty list from its constructor. Arrays.asList
        // gives a fixed-size view, so it is copied into a new ArrayList that can grow.
        if(gVisit.images!=null) {
            place.setImageUrlList(new ArrayList<>(Arrays.asList(gVisit.images)));
        }
        this.place = place;
        return this;
    }
}
