package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of an automatic measurement setting: which test, on or off, interval; fastjson writes its public fields. */
public class AutoTestConfig {
    public final int type, enable, interval;

    public AutoTestConfig(int type, int enable, int interval) {
        this.type = type;
        this.enable = enable;
        this.interval = interval;
    }
}
