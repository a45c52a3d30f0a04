/*
 * Holds a purchase record as two strings, an expired flag and an end date, so it can move between
 * Android components inside a Parcel. The @Keep annotation stops code shrinking from removing the
 * class or its members.
 */
package com.evvifen.enterprise.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class BuyState implements Parcelable {
    private String isExpired;
    private String endDate;

    public String isExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in this order, and the Parcel constructor reads them back in the
        // same order. Changing one order without the other swaps the two values.
        dest.writeString(this.isExpired);
        dest.writeString(this.endDate);
    }

    public BuyState() {
    }

    protected BuyState(Parcel in) {
        this.isExpired = in.readString();
        this.endDate = in.readString();
    }

    public static final Creator<BuyState> CREATOR = new Creator<BuyState>() {
        @Override
        public BuyState createFromParcel(Parcel source) {
            return new BuyState(source);
        }

        @Override
        public BuyState[] newArray(int size) {
            return new BuyState[size];
        }
    };
}
