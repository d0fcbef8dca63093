package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of an incoming call notification; fastjson writes its public fields. */
public class IncomingCallNotificationBean {
    public final String name, phone;
    public final long time;
    public final int type;

    public IncomingCallNotificationBean(String name, String phone, long time, int type) {
        this.name = name;
        this.phone = phone;
        this.time = time;
        this.type = type;
    }
}
