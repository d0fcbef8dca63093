package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the raise-hand screen window; fastjson writes its public fields. */
public class HandScreenBean {
    public final int enable, startHour, startMin, endHour, endMin;

    public HandScreenBean(int enable, int startHour, int startMin, int endHour, int endMin) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }
}
