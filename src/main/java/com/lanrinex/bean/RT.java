/*
 * Holds pulse-quality samples, each an amplitude and a duration, and turns them into the
 * per-quality feature pairs used by RS and into a readable list of quality names. Both
 * buildFeatures and toString read the sample list by position: indexes 0 to 7 map to fixed
 * qualities, and 8 and 9 are used by buildFeatures only when extended is set. The boolean
 * constructor leaves samples null, so a caller must fill it before either method is called.
 * Instances pass between components as a Parcelable.
 */
package com.lanrinex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RT implements Parcelable {

    public List<Mai> samples;
    /**
     * Indexes 0 and 2 are used only when no sample has a positive amplitude; indexes 1 and 3 to 9
     * label samples 6, 7, 2, 3, 4, 5, 0 and 1, in that order.
     */
    public String[] qualityNames = {"平滑", "滑", "平细", "细", "弦", "软", "浮", "沉", "数", "迟"};
    public boolean extended; //是否采用10个特征

    public RT(boolean extended) {
        this.extended = extended;
    }

    public static class Mai implements Parcelable {
        public int amplitude;
        public int duration;

        public Mai() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.amplitude);
            dest.writeInt(this.duration);
        }

        public Mai(Parcel in) {
            this.amplitude = in.readInt();
            this.duration = in.readInt();
        }

        public static final Creator<Mai> CREATOR = new Creator<Mai>() {
            @Override
            public Mai createFromParcel(Parcel source) {
                return new Mai(source);
            }

            @Override
            public Mai[] newArray(int size) {
                return new Mai[size];
            }
        };
    }

    public static class PulseFeatures {
        public Object[] shu;  //“数”脉象的参数信息
        public Object[] chi;  //“迟”脉象的参数信息
        public Object[] hua;  //“滑”脉象的参数信息
        public Object[] xi;    //“细”脉象的参数信息
        public Object[] xian; //“弦”脉象的参数信息
        public Object[] ruan; //“软”脉象的参数信息
        public Object[] fu;   //“浮”脉象的参数信息
        public Object[] chen; //“沉”脉象的参数信息
        public Object[] shi;  //“实”脉象的参数信息
        public Object[] kong; //“空”脉象的参数信息
    }

    /**
     * Maps sample positions to features: 0 shu, 1 chi, 2 xian, 3 ruan, 4 fu, 5 chen, 6 hua, 7 xi,
     * and, when extended, 8 shi and 9 kong; otherwise shi and kong stay null. Each pair is the
     * amplitude boxed as an Integer and the duration divided by 1000 as a Float, so a duration of
     * 1500 gives 1.5.
     */
    public PulseFeatures buildFeatures() {
        PulseFeatures pf = new PulseFeatures();
        pf.shu = new Object[]{samples.get(0).amplitude, samples.get(0).duration * 1.0F / 1000.0F};
        pf.chi = new Object[]{samples.get(1).amplitude, samples.get(1).duration * 1.0F / 1000.0F};
        pf.xian = new Object[]{samples.get(2).amplitude, samples.get(2).duration * 1.0F / 1000.0F};
        pf.ruan = new Object[]{samples.get(3).amplitude, samples.get(3).duration * 1.0F / 1000.0F};
        pf.fu = new Object[]{samples.get(4).amplitude, samples.get(4).duration * 1.0F / 1000.0F};
        pf.chen = new Object[]{samples.get(5).amplitude, samples.get(5).duration * 1.0F / 1000.0F};
        pf.hua = new Object[]{samples.get(6).amplitude, samples.get(6).duration * 1.0F / 1000.0F};
        pf.xi = new Object[]{samples.get(7).amplitude, samples.get(7).duration * 1.0F / 1000.0F};

        if (extended) {
            pf.shi = new Object[]{samples.get(8).amplitude, samples.get(8).duration * 1.0F / 1000.0F};
            pf.kong = new Object[]{samples.get(9).amplitude, samples.get(9).duration * 1.0F / 1000.0F};
        }

        return pf;
    }

    @Override
    public String toString() {
        // Lists the name of each sample with a positive amplitude in the fixed order 6, 7, 2, 3,
        // 4, 5, 0, 1, each followed by ", ".
        StringBuffer sb = new StringBuffer();

        // Stays true until some sample, including sample 8 or 9, has a positive amplitude. If only
        // sample 8 or 9 is positive, nothing is appended and the result is empty.
        boolean no_trait = true;
        for (Mai sample : samples) {
            if (sample.amplitude > 0) {
                no_trait = false;
                break;
            }
        }

        if (!no_trait) {
            Mai s1 = samples.get(6);
            Mai s2 = samples.get(7);
            if (s1.amplitude > 0) {
                sb.append(qualityNames[1]);
                sb.append(", ");
            }
            if (s2.amplitude > 0) {
                sb.append(qualityNames[3]);
                sb.append(", ");
            }
            s1 = samples.get(2);
            s2 = samples.get(3);
            if (s1.amplitude > 0) {
                sb.append(qualityNames[4]);
                sb.append(", ");
            }
            if (s2.amplitude > 0) {
                sb.append(qualityNames[5]);
                sb.append(", ");
            }
            s1 = samples.get(4);
            s2 = samples.get(5);
            if (s1.amplitude > 0) {
                sb.append(qualityNames[6]);
                sb.append(", ");
            }
            if (s2.amplitude > 0) {
                sb.append(qualityNames[7]);
                sb.append(", ");
            }
            s1 = samples.get(0);
            s2 = samples.get(1);
            if (s1.amplitude > 0) {
                sb.append(qualityNames[8]);
                sb.append(", ");
            }
            if (s2.amplitude > 0) {
                sb.append(qualityNames[9]);
                sb.append(", ");
            }
        } else {
            // With no positive amplitude, a name is chosen only when samples 6 and 7 both have an
            // amplitude of exactly 0, so negative amplitudes leave the text empty. The durations
            // decide: 800 against 600 picks qualityNames[0], 600 against 800 picks
            // qualityNames[2], and a tie picks qualityNames[0].
            Mai s1 = samples.get(6);
            Mai s2 = samples.get(7);
            if (s1.amplitude == 0 && s2.amplitude == 0) {
                // 平滑和平细
                if (s1.duration >= s2.duration) {
                    sb.append(qualityNames[0]);
                } else {
                    sb.append(qualityNames[2]);
                }
                sb.append(", ");
            }
        }
        // Removes the comma of the last ", ", leaving a trailing space: "A, B, " becomes "A, B ".
        // With no name listed, the text stays empty.
        return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 2).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the flag, and RT(Parcel) reads them in that order.
        // qualityNames is not written, so on reading it is reset to its initial values.
        dest.writeTypedList(this.samples);
        dest.writeByte(this.extended ? (byte) 1 : (byte) 0);
    }

    public RT(Parcel in) {
        this.samples = in.createTypedArrayList(Mai.CREATOR);
        this.extended = in.readByte() != 0;
    }

    public static final Creator<RT> CREATOR = new Creator<RT>() {
        @Override
        public RT createFromParcel(Parcel source) {
            return new RT(source);
        }

        @Override
        public RT[] newArray(int size) {
            return new RT[size];
        }
    };
}
