/*
 * Callbacks for the device's status with battery level, its version numbers, a low-battery notice
 * and a sensor start failure.
 */
package com.lanrinex.blelib;

/**
 * 设备状态监听
 */
public interface IDeviceInterface {
    void onStatus(int status, int power);

    void onVersion(int hardwareVersion, int softwareVersion, int dataFileVersion, int deviceType);

    void onLowPowerNotify(int power);

    void onInitSensorFailed();
}
