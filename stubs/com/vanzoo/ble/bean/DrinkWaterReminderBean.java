/*
 * Holds the reminder settings as final ints that only the constructor sets.
 */
package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the drink water reminder; fastjson writes its public fields. */
public class DrinkWaterReminderBean {
    public final int enable, startHour, startMin, endHour, endMin, interval, notDisturbStartHour, notDisturbStartMin, notDisturbEndHour, notDisturbEndMin;

    public DrinkWaterReminderBean(int enable, int startHour, int startMin, int endHour, int endMin, int interval, int notDisturbStartHour, int notDisturbStartMin, int notDisturbEndHour, int notDisturbEndMin) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
        this.interval = interval;
        this.notDisturbStartHour = notDisturbStartHour;
        this.notDisturbStartMin = notDisturbStartMin;
        this.notDisturbEndHour = notDisturbEndHour;
        this.notDisturbEndMin = notDisturbEndMin;
    }
}
