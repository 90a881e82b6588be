/*
 * Describes a subtype under a YellowPagesType: its id, parent type id, name, trip-only and filter
 * flags, icon url and an optional icon bitmap. It maps to a database row through Cursor and
 * ContentValues and to a Parcel. Only the Parcel carries the filter flag and the bitmap, so these
 * are false and null when a subtype is loaded from the database.
 */
package com.brivevo.ctplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivevo.ctplib.interfaces.DBCompatible;
import com.brivevo.ctplib.util.TypeUtil;

public class YellowPagesSubtype implements Parcelable, DBCompatible {

    private long id;
    private long typeId;
    private String name;
    private boolean tripsOnly;
    private boolean filter;
    private String iconUrl;
    private Bitmap icon;

    public YellowPagesSubtype() {
        // -1 marks a subtype with no id yet.
        id = -1;
        typeId = -1;
        name = "";
        tripsOnly = false;
        filter = false;
        iconUrl = "";
        icon = null;
    }

    /**
     * Sets only the id; name and iconUrl stay null, typeId is 0 and both flags are false.
     */
    public YellowPagesSubtype(long subtypeId) {
        this.id = subtypeId;
    }

    public YellowPagesSubtype(Parcel in) {
        readFromParcel(in);
    }

    public YellowPagesSubtype(Cursor c) {
        setValuesFromCursor(c);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        typeId = in.readLong();
        name = in.readString();
        // Booleans travel as ints: 1 reads as true and any other value as false, matching the 1 or
        // 0 written in writeToParcel.
        tripsOnly = in.readInt() == 1;
        filter = in.readInt() == 1;
        iconUrl = in.readString();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(typeId);
        dest.writeString(name);
        dest.writeInt(tripsOnly ? 1 : 0);
        dest.writeInt(filter ? 1 : 0);
        dest.writeString(iconUrl);
        // A null icon is allowed; readParcelable then returns null.
        dest.writeParcelable(icon, flags);
    }

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        // _id is read as text and parsed, matching the String written in getContentValues; a
        // non-numeric or null value makes Long.valueOf throw NumberFormatException.
        id = Long.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
        typeId = cursor.getLong(cursor.getColumnIndex("typeid"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        tripsOnly = TypeUtil.convertIntToBool(cursor.getInt(cursor.getColumnIndex("tripsOnly")));
        iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", String.valueOf(id));
        values.put("typeid", typeId);
        values.put("name", name);
        values.put("tripsOnly", TypeUtil.convertBoolToInt(tripsOnly));
        // iconUrl goes in only when TypeUtil.isStringNotNull accepts it; otherwise the key is
        // absent, so an update keeps the stored url.
        if(TypeUtil.isStringNotNull(iconUrl)) {
            values.put("icon_url", iconUrl);
        }
        return values;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Subtypes are equal when their ids match. Name, type and flags are ignored; the hash follows the id.
        return o instanceof YellowPagesSubtype && ((YellowPagesSubtype) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // Same formula as Long.hashCode, with the high and low 32 bits XORed. For example, id 5
        // gives 5, and the default -1 gives 0.
        return (int) (id ^ (id >>> 32));
    }

    public static final Creator CREATOR = new Creator() {
        public YellowPagesSubtype createFromParcel(Parcel in) {
            return new YellowPagesSubtype(in);
        }

        public YellowPagesSubtype[] newArray(int size) {
            return new YellowPagesSubtype[size];
        }
    };
}
