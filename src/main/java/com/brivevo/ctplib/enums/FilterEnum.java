/*
 * Lists the filter modes: all items, one type, subtype or POI, nearest places, or a trip. Each
 * mode is parceled as its ordinal.
 */
package com.brivevo.ctplib.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum FilterEnum implements Parcelable {

    SHOW_ALL, PARTICULAR_TYPE, PARTICULAR_SUBTYPE, PARTICULAR_POI,
    NEAREST_PLACES,TRIP;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<FilterEnum> CREATOR = new Parcelable.Creator<FilterEnum>() {
        @Override
        public FilterEnum createFromParcel(Parcel source) {
            // Any int outside 0 to 5 throws ArrayIndexOutOfBoundsException here, since there are
            // six constants.
            return FilterEnum.values()[source.readInt()];
        }

        @Override
        public FilterEnum[] newArray(int size) {
            return new FilterEnum[size];
        }
    };
}
