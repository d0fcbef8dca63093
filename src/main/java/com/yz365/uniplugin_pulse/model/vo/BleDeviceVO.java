/*
 * Copies a scanned device's name, MAC address and signal strength into public fields once, when
 * from is called, for use in event data.
 */
package com.yz365.uniplugin_pulse.model.vo;

import fastble.data.BleDevice;

/**
 * 扫描、连接事件中的设备信息
 */
public class BleDeviceVO {
    public String name;
    public String mac;
    public int rssi;

    public static BleDeviceVO from(BleDevice device) {
        BleDeviceVO vo = new BleDeviceVO();
        vo.name = device.getName();
        vo.mac = device.getMac();
        vo.rssi = device.getRssi();
        return vo;
    }
}
