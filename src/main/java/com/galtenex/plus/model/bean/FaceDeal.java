package com.galtenex.plus.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marker handed to the liveness screen under "faceDeal"; it carries no data of its own.
 */
public class FaceDeal implements Parcelable {

    public static final Creator<FaceDeal> CREATOR = new Creator<FaceDeal>() {
        @Override
        public FaceDeal createFromParcel(Parcel in) {
            return new FaceDeal();
        }

        @Override
        public FaceDeal[] newArray(int size) {
            return new FaceDeal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
