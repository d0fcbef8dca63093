/*
 * Holds the reminder settings and a step threshold as final ints that only the constructor sets.
 */
package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the sedentary reminder; fastjson writes its public fields. */
public class SedentaryReminderBean {
    public final int enable, startHour, startMin, endHour, endMin, interval, notDisturbStartHour, notDisturbStartMin, notDisturbEndHour, notDisturbEndMin, stepThreshold;

    public SedentaryReminderBean(int enable, int startHour, int startMin, int endHour, int endMin, int interval, int notDisturbStartHour, int notDisturbStartMin, int notDisturbEndHour, int notDisturbEndMin, int stepThreshold) {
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
        this.stepThreshold = stepThreshold;
    }
}
