/*
 * Mutable bundle of camera facing, flash mode and aspect ratio; each field is null until its
 * setter runs.
 */
package com.yz365.uniplugin.camera.model;

/**
 * 相机参数
 */
public class CameraParams {
    private CameraFacingEnum facing;
    private CameraFlashEnum flash;
    private CameraAspectRatio aspectRatio;

    public CameraFacingEnum getFacing() {
        return facing;
    }

    public void setFacing(CameraFacingEnum facing) {
        this.facing = facing;
    }

    public CameraFlashEnum getFlash() {
        return flash;
    }

    public void setFlash(CameraFlashEnum flash) {
        this.flash = flash;
    }

    public CameraAspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(CameraAspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isFrontCamera() {
        // False when facing is still null as well as when it is CAMERA_BACK.
        return facing == CameraFacingEnum.CAMERA_FRONT;
    }
}
