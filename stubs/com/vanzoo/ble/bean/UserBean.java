package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of the wearer's profile; fastjson writes its public fields. */
public class UserBean {
    public final int sex, height, weight, year, month, day;

    public UserBean(int sex, int height, int weight, int year, int month, int day) {
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
