/*
 * Immutable holder pairing a frame buffer with its width and height; the array is kept as passed,
 * without copying.
 */
package com.yz365.uniplugin.camera.model;

/**
 * 一帧 NV21 图像：width x height 的 Y 平面后接交错的 VU 平面
 */
public class CameraNV21Data {
    /**
     * In NV21 a width x height frame takes width*height*3/2 bytes, so 32x18 needs 576 + 288 = 864;
     * the constructor does not check the length.
     */
    private final byte[] nv21Data;
    private final int width;
    private final int height;

    public CameraNV21Data(byte[] nv21Data, int width, int height) {
        this.nv21Data = nv21Data;
        this.width = width;
        this.height = height;
    }

    public byte[] getNv21Data() {
        return nv21Data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
