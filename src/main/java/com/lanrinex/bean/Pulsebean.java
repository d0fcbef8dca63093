/*
 * Holds one pulse reading's success flag, text descriptions for the cun, guan and chi points,
 * heart rate, three optional per-point validity flags and a score, and passes them between Android
 * components as a Parcelable. The nested DescBean holds the four description strings and is
 * written inside the outer parcel by writeParcelable, so the outer constructor must read it back
 * at the same position. Fields are public and filled by callers; RS.Create later copies desc and
 * score into its report.
 */
package com.lanrinex.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Pulsebean implements Parcelable {

    /**
     * success : true
     * desc : {"cun":"","guan":"","chi":"","shuchi":""}
     * heart_rate : 0
     */

    public boolean success;
    public DescBean desc;
    public int heartRate;// 心跳
    /**
     * Tri-state, where null means not set; writeToParcel stores null, true and false as bytes 0, 1
     * and 2.
     */
    public Boolean cunValid;
    public Boolean guanValid;
    public Boolean chiValid;
    public float score;

    @Override
    public String toString() {
        return "Pulsebean{" +
                "success=" + success +
                ", desc=" + desc +
                ", heart_rate=" + heartRate +
                '}';
    }

    public Pulsebean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; Pulsebean(Parcel) must read the same
        // fields in the same order, or every later value shifts.
        dest.writeByte((byte) (this.success ? 1 : 0));
        dest.writeByte((byte) (this.cunValid == null ? 0 : this.cunValid ? 1 : 2));
        dest.writeByte((byte) (this.guanValid == null ? 0 : this.guanValid ? 1 : 2));
        dest.writeByte((byte) (this.chiValid == null ? 0 : this.chiValid ? 1 : 2));
        dest.writeParcelable(this.desc, flags);
        dest.writeInt(this.heartRate);
        dest.writeFloat(this.score);
    }

    public Pulsebean(Parcel in) {
        this.success = in.readByte() != 0;
        byte tmpCunValid = in.readByte();
        // Byte 0 restores null, byte 1 restores true, and any other byte, including 2, restores
        // false.
        this.cunValid = tmpCunValid == 0 ? null : tmpCunValid == 1;
        byte tmpGuanValid = in.readByte();
        this.guanValid = tmpGuanValid == 0 ? null : tmpGuanValid == 1;
        byte tmpChiValid = in.readByte();
        this.chiValid = tmpChiValid == 0 ? null : tmpChiValid == 1;
        // Passing DescBean's class loader lets readParcelable find the nested class's CREATOR; a
        // null desc written earlier comes back as null.
        this.desc = in.readParcelable(DescBean.class.getClassLoader());
        this.heartRate = in.readInt();
        this.score = in.readFloat();
    }

    public static final Creator<Pulsebean> CREATOR = new Creator<Pulsebean>() {
        @Override
        public Pulsebean createFromParcel(Parcel source) {
            return new Pulsebean(source);
        }

        @Override
        public Pulsebean[] newArray(int size) {
            return new Pulsebean[size];
        }
    };

    public static class DescBean implements Parcelable {
        /**
         * cun :
         * guan :
         * chi :
         * shuchi :
         */

        public String cunDesc;
        public String guanDesc;
        public String chiDesc;
        public String shuchiDesc;

        @Override
        public String toString() {
            return "DescBean{" +
                    "cun='" + cunDesc + '\'' +
                    ", guan='" + guanDesc + '\'' +
                    ", chi='" + chiDesc + '\'' +
                    ", shuchi='" + shuchiDesc + '\'' +
                    '}';
        }

        public DescBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The strings are written and read in the order cun, guan, chi, shuchi, and a null
            // string round-trips as null.
            dest.writeString(this.cunDesc);
            dest.writeString(this.guanDesc);
            dest.writeString(this.chiDesc);
            dest.writeString(this.shuchiDesc);
        }

        public DescBean(Parcel in) {
            this.cunDesc = in.readString();
            this.guanDesc = in.readString();
            this.chiDesc = in.readString();
            this.shuchiDesc = in.readString();
        }

        public static final Parcelable.Creator<DescBean> CREATOR = new Parcelable.Creator<DescBean>() {
            @Override
            public DescBean createFromParcel(Parcel source) {
                return new DescBean(source);
            }

            @Override
            public DescBean[] newArray(int size) {
                return new DescBean[size];
            }
        };
    }
}
