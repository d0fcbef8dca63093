package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the not-disturb window; fastjson writes its public fields. */
public class NotDisturbBean {
    public final int enable, startHour, startMin, endHour, endMin;

    public NotDisturbBean(int enable, int startHour, int startMin, int endHour, int endMin) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }
}
