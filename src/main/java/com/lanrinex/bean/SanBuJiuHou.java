/*
 * Wraps a single string so it can be passed between Android components as a Parcelable;
 * writeToParcel and the Parcel constructor write and read only that string, and a null value
 * round-trips as null.
 */
package com.lanrinex.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SanBuJiuHou implements Parcelable {
    public String value;

    public SanBuJiuHou() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
    }

    public SanBuJiuHou(Parcel in) {
        this.value = in.readString();
    }

    public static final Creator<SanBuJiuHou> CREATOR = new Creator<SanBuJiuHou>() {
        @Override
        public SanBuJiuHou createFromParcel(Parcel source) {
            return new SanBuJiuHou(source);
        }

        @Override
        public SanBuJiuHou[] newArray(int size) {
            return new SanBuJiuHou[size];
        }
    };
}
