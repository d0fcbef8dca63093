package com.yz365.uniplugin.camera.model;

/**
 * 相机输出宽高比
 */
public enum CameraAspectRatio {
    RATIO_9_16(9, 16);

    private final int width;
    private final int height;

    CameraAspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A size matches in either orientation, e.g. both 1080x1920 and 1920x1080 match 9:16.
     */
    public boolean match(int w, int h) {
        return w * height == h * width || w * width == h * height;
    }
}
