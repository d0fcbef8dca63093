/*
 * Rotates and mirrors NV21 frames and turns a tap on the rotated preview into a focus rectangle in
 * sensor coordinates. The frame transform runs one remapping routine over the luma bytes and again
 * over the interleaved VU pairs. The focus calculation undoes mirroring and rotation, then maps
 * the point into a centred sensor crop that has the preview's aspect ratio.
 */
package com.yz365.uniplugin.camera.utils;

import android.graphics.Rect;

import com.yz365.uniplugin.camera.model.CameraNV21Data;

/**
 * 相机图像的旋转、镜像和坐标换算
 */
public class CameraUtils {

    /**
     * 把 NV21 帧顺时针旋转 rotation 度（0、90、180、270，其他值按 0），mirror 为 true 时再左右镜像；
     * 90 和 270 度时宽高互换。
     */
    public static CameraNV21Data transformNV21RotateAndMirror(CameraNV21Data data, int rotation, boolean mirror) {
        int width = data.getWidth();
        int height = data.getHeight();
        byte[] source = data.getNv21Data();
        byte[] target = new byte[source.length];
        // Y 平面逐像素，VU 平面每两个字节为一个单位，尺寸减半
        transformPlane(source, target, 0, width, height, 1, rotation, mirror);
        // Chroma starts after width*height luma bytes and is walked as w/2 by h/2 two-byte units,
        // so each VU pair moves together; the integer halving assumes even frame sizes.
        transformPlane(source, target, width * height, width / 2, height / 2, 2, rotation, mirror);
        boolean swap = rotation == 90 || rotation == 270;
        return new CameraNV21Data(target, swap ? height : width, swap ? width : height);
    }

    /**
     * Visits each target unit and computes which source unit lands there, with row strides equal
     * to the plane width. Example: rotating a 4x2 luma plane by 90 puts bytes 4 and 0 in the first
     * output row.
     */
    private static void transformPlane(byte[] source, byte[] target, int offset, int w, int h, int unit, int rotation, boolean mirror) {
        boolean swap = rotation == 90 || rotation == 270;
        int tw = swap ? h : w;
        int th = swap ? w : h;
        for (int ty = 0; ty < th; ty++) {
            for (int tx = 0; tx < tw; tx++) {
                // Mirroring acts on the target column, so it flips the image after it has been
                // rotated.
                int mx = mirror ? tw - 1 - tx : tx;
                int sx, sy;
                switch (rotation) {
                    case 90:
                        sx = ty;
                        sy = h - 1 - mx;
                        break;
                    case 180:
                        sx = w - 1 - mx;
                        sy = h - 1 - ty;
                        break;
                    case 270:
                        sx = w - 1 - ty;
                        sy = mx;
                        break;
                    default:
                        sx = mx;
                        sy = ty;
                }
                int s = offset + (sy * w + sx) * unit;
                int t = offset + (ty * tw + tx) * unit;
                for (int i = 0; i < unit; i++) {
                    target[t + i] = source[s + i];
                }
            }
        }
    }

    /**
     * 把预览视图上的点击点换算成传感器坐标下的对焦区域。
     * 视图显示的是旋转 rotation 度（前置再镜像）后的预览图，先还原到相机原始预览图，
     * 再映射到传感器有效区域中与预览同宽高比、居中的那一块；对焦区边长为该块短边的 1/5。
     */
    public static Rect getManualFocusRect(float x, float y, int viewWidth, int viewHeight, int previewWidth, int previewHeight,
                                          Rect sensorRect, int rotation, boolean isFrontCamera) {
        float nx = x / viewWidth;
        float ny = y / viewHeight;
        if (isFrontCamera) {
            nx = 1 - nx;
        }
        float u, v;
        // At 90 the view's top-left is the preview's bottom-left, so u = ny and v = 1 - nx; any
        // other rotation value is handled as 0.
        switch (rotation) {
            case 90:
                u = ny;
                v = 1 - nx;
                break;
            case 180:
                u = 1 - nx;
                v = 1 - ny;
                break;
            case 270:
                u = 1 - ny;
                v = nx;
                break;
            default:
                u = nx;
                v = ny;
        }

        float previewRatio = previewWidth / (float) previewHeight;
        float cropWidth = sensorRect.width();
        float cropHeight = sensorRect.height();
        // Trims the sensor's wider side so the crop keeps exactly previewRatio.
        if (cropWidth / cropHeight > previewRatio) {
            cropWidth = cropHeight * previewRatio;
        } else {
            cropHeight = cropWidth / previewRatio;
        }
        float left = sensorRect.left + (sensorRect.width() - cropWidth) / 2;
        float top = sensorRect.top + (sensorRect.height() - cropHeight) / 2;
        int centerX = Math.round(left + u * cropWidth);
        int centerY = Math.round(top + v * cropHeight);
        // Example: tap (0,0), rotation 90, a 320x240 sensor and a 32x18 preview give a 320x180
        // crop at top 30, centre (0, 210) and half 18, which clamps to Rect(0, 192, 18, 228).
        int half = Math.round(Math.min(cropWidth, cropHeight) / 10);

        return new Rect(Math.max(sensorRect.left, centerX - half), Math.max(sensorRect.top, centerY - half),
                Math.min(sensorRect.right, centerX + half), Math.min(sensorRect.bottom, centerY + half));
    }
}
