/*
 * Maps a front/back boolean to one of the two camera facings.
 */
package com.yz365.uniplugin.camera.model;

/**
 * 前后置摄像头
 */
public enum CameraFacingEnum {
    CAMERA_FRONT,
    CAMERA_BACK;

    public static CameraFacingEnum transform(boolean isFront) {
        return isFront ? CAMERA_FRONT : CAMERA_BACK;
    }
}
