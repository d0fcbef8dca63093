package com.vanzoo.ble.bean;

/** Stand-in for the watch SDK's bean of a contact pushed to the watch; fastjson writes its public fields. */
public class ContactBean {
    public final String name, phone;

    public ContactBean(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
