/*
 * Enumerates the screens an action can point to, each holding a lowercase string id returned by
 * getId. It implements Parcelable so a constant can be carried in a Bundle or Intent as its
 * ordinal.
 */
package com.brivevo.ctplib.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum ActionScreen implements Parcelable {

    TYPES_SCREEN("types_screen"),
    SUBTYPES_SCREEN("subtypes_screen"),
    POIS_SCREEN("pois_screen"),
    POI_SCREEN("poi_screen"),
    MAP_SCREEN("map_screen"),
    MAP_POI_SCREEN("map_poi_screen"),
    NEAR_ME("near_me"),
    NEAR_ME_MAP("near_me_map"),
    SETTINGS("settings"),
    TRIP("trip"),
    TRIP_MAP("trip_map");

    String id;

    ActionScreen(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and createFromParcel maps it back with values()[index]. The
        // int therefore depends on declaration order, so reordering or inserting constants changes
        // which constant a given int decodes to.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<ActionScreen> CREATOR = new Creator<ActionScreen>() {
        @Override
        public ActionScreen createFromParcel(Parcel source) {
            return ActionScreen.values()[source.readInt()];
        }

        @Override
        public ActionScreen[] newArray(int size) {
            return new ActionScreen[size];
        }
    };

}
