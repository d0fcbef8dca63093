package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of a text message notification; fastjson writes its public fields. */
public class MessageBean {
    public final String name, phone;
    public final long time;
    public final String content;

    public MessageBean(String name, String phone, long time, String content) {
        this.name = name;
        this.phone = phone;
        this.time = time;
        this.content = content;
    }
}
