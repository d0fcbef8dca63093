package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of a notification of another app; fastjson writes its public fields. */
public class ThirdAppNotificationBean {
    public final int appIndex;
    public final String sendUser;
    public final long time;
    public final String content;

    public ThirdAppNotificationBean(int appIndex, String sendUser, long time, String content) {
        this.appIndex = appIndex;
        this.sendUser = sendUser;
        this.time = time;
        this.content = content;
    }
}
