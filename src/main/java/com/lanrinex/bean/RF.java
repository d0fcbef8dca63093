/*
 * Carries a heart rate and a list of per-point pulse scores between Android components as a
 * Parcelable. Each CGC holds five float scores. RS.Create reads the list by position, expecting
 * the cun, guan and chi entries at indexes 0, 1 and 2, and takes shuChi from index 0 only.
 */
package com.lanrinex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RF implements Parcelable {

    @Override
    public String toString() {
        return "PulseFigure{" +
                "heartRate=" + heartRate +
                ", cgcs=" + cgcs +
                '}';
    }

    public int heartRate;// 当前心跳
    public List<CGC> cgcs;// 寸关尺

    public RF() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.heartRate);
        // writeTypedList writes the size and then each CGC through its own writeToParcel; a null
        // list is written as size -1, and createTypedArrayList in the constructor then returns
        // null.
        dest.writeTypedList(this.cgcs);
    }

    public RF(Parcel in) {
        this.heartRate = in.readInt();
        this.cgcs = in.createTypedArrayList(CGC.CREATOR);
    }

    public static final Creator<RF> CREATOR = new Creator<RF>() {
        @Override
        public RF createFromParcel(Parcel source) {
            return new RF(source);
        }

        @Override
        public RF[] newArray(int size) {
            return new RF[size];
        }
    };

    public static class CGC implements Parcelable {
        public float xianRuan;
        public float fuChen;
        public float huaXi;
        public float shuChi;
        public float kongShi;

        public CGC() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Five floats in a fixed order; CGC(Parcel) must read them in the same order, because
            // a swap would silently exchange values.
            dest.writeFloat(this.xianRuan);
            dest.writeFloat(this.fuChen);
            dest.writeFloat(this.huaXi);
            dest.writeFloat(this.shuChi);
            dest.writeFloat(this.kongShi);
        }

        public CGC(Parcel in) {
            this.xianRuan = in.readFloat();
            this.fuChen = in.readFloat();
            this.huaXi = in.readFloat();
            this.shuChi = in.readFloat();
            this.kongShi = in.readFloat();
        }

        public static final Creator<CGC> CREATOR = new Creator<CGC>() {
            @Override
            public CGC createFromParcel(Parcel source) {
                return new CGC(source);
            }

            @Override
            public CGC[] newArray(int size) {
                return new CGC[size];
            }
        };
    }
}
