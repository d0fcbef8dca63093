/*
 * Converts camera images to NV21 bytes and NV21 bytes to an ARGB bitmap. Both walk the frame pixel
 * by pixel, with one chroma pair shared by each 2x2 block of luma.
 */
package com.yz365.uniplugin.camera.utils;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * 图像格式转换
 */
public class ImageUtils {

    /**
     * YUV_420_888 的三个平面按行跨度、像素跨度读出，拼成 NV21（Y 平面后接交错的 V、U）
     */
    public static byte[] generateNV21Data(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];

        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        // Copies row by row because the row stride may exceed the width, and the padding after
        // each row must be skipped.
        for (int row = 0; row < height; row++) {
            y.position(row * yRowStride);
            y.get(nv21, row * width, width);
        }

        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        int offset = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Absolute gets with the pixel stride read chroma from planar or interleaved
                // layouts alike and leave the buffer positions untouched; V is written before U as
                // NV21 requires.
                nv21[offset++] = v.get(row * vRowStride + col * vPixelStride);
                nv21[offset++] = u.get(row * uRowStride + col * uPixelStride);
            }
        }
        return nv21;
    }

    /**
     * NV21 转 ARGB_8888 位图（BT.601 全范围）
     */
    public static Bitmap transformNv21ToBitmap(byte[] nv21, int width, int height) {
        int[] colors = new int[width * height];
        int uvStart = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xFF;
                // Each chroma row of width bytes serves two luma rows, and (col/2)*2 picks the VU
                // pair for the column.
                int uv = uvStart + (row / 2) * width + (col / 2) * 2;
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                // Example: Y 230, V 200, U 128 give v 72 and u 0, so RGB is (255 after clamping
                // 330, 179, 230); Y 20 with the same chroma gives (120, 0 after clamping -31, 20).
                int b = clamp(y + (int) (1.772f * u));
                colors[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
