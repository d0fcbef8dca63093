/*
 * Pairs each result with a numeric code and a message: 0 for success, and 1001 and 1002 for
 * Bluetooth being off or the device not existing.
 */
package com.yz365.uniplugin_core.enums;

/**
 * 统一返回码
 */
public enum ResultCode {
    SUCCESS(0, "成功"),
    PULSE_NOT_ENABLE(1001, "蓝牙未开启"),
    PULSE_NOT_EXIST(1002, "设备不存在");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
