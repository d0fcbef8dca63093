package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the layout of the custom dial; fastjson writes its public fields. */
public class CustomDialConfigBean {
    public final int timePosition, timeUpData, timeDownData, textColor;

    public CustomDialConfigBean(int timePosition, int timeUpData, int timeDownData, int textColor) {
        this.timePosition = timePosition;
        this.timeUpData = timeUpData;
        this.timeDownData = timeDownData;
        this.textColor = textColor;
    }
}
