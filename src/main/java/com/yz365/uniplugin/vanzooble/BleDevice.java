/*
 * Holds a scanned Bluetooth device together with whether its advertisement allows connections.
 */
package com.yz365.uniplugin.vanzooble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * 扫描到的一个蓝牙设备（BleScanHelper 的扫描结果）
 */
public class BleDevice {
    /**
     * Both fields are final and set once in the constructor, so an instance never changes after
     * creation.
     */
    private final BluetoothDevice device;
    private final boolean connectable; // 广播是否可连接

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean connectable, ScanRecord record) {
        this.device = device;
        this.connectable = connectable;
    }

    /**
     * 4.3 的 LeScanCallback 不报告广播类型，按可连接处理
     */
    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this(device, rssi, scanRecord, true, null);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnectable() {
        return connectable;
    }
}
