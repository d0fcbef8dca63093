/*
 * Flash modes keyed by their string value, with transform looking a mode up by that string.
 */
package com.yz365.uniplugin.camera.model;

/**
 * 闪光灯模式，value 为 flash_mode 属性的取值
 */
public enum CameraFlashEnum {
    FLASH_OFF("off"),
    FLASH_ON("on"),
    FLASH_AUTO("auto"),
    FLASH_TORCH("torch");

    private final String value;

    CameraFlashEnum(String value) {
        this.value = value;
    }

    /**
     * Unknown values fall back to FLASH_OFF.
     */
    public static CameraFlashEnum transform(String value) {
        // The match is case-sensitive and calls equals on the constant's value, so null also falls
        // back: "torch" gives FLASH_TORCH, while "Torch" gives FLASH_OFF.
        for (CameraFlashEnum flash : values()) {
            if (flash.value.equals(value)) {
                return flash;
            }
        }
        return FLASH_OFF;
    }
}
