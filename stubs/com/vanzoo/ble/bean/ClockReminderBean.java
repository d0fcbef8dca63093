package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of an alarm slot: id, on/off, time, one-time flag and one flag per weekday; fastjson writes its public fields. */
public class ClockReminderBean {
    public final int id, enable, hour, min, oneTimeEnable, day1Enable, day2Enable, day3Enable, day4Enable, day5Enable, day6Enable, day7Enable;

    public ClockReminderBean(int id, int enable, int hour, int min, int oneTimeEnable, int day1Enable, int day2Enable, int day3Enable, int day4Enable, int day5Enable, int day6Enable, int day7Enable) {
        this.id = id;
        this.enable = enable;
        this.hour = hour;
        this.min = min;
        this.oneTimeEnable = oneTimeEnable;
        this.day1Enable = day1Enable;
        this.day2Enable = day2Enable;
        this.day3Enable = day3Enable;
        this.day4Enable = day4Enable;
        this.day5Enable = day5Enable;
        this.day6Enable = day6Enable;
        this.day7Enable = day7Enable;
    }
}
