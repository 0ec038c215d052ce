/*
 * Stand-in for the video engine's native converter and effects (Zmf). convertToI420 does the work
 * in Java; the engine's effects are not rebuilt, so onCaptureEnhance only logs the request.
 */
package com.cyvabex.cloud.zmf;

import java.nio.ByteBuffer;

public class Zmf {
    /** Source format: RGBA bytes, four a pixel. */
    public static final int FORMAT_RGBA = 4;

    /**
     * Converts the size[0] x size[1] window at (cropX, cropY) of src to I420 (BT.601), rotated
     * clockwise by rotation, into dst from its start, and writes the output's width and height
     * back into size. Returns 0, or -1 for another format, rotation or a window outside src.
     */
    public static int convertToI420(ByteBuffer dst, int format, ByteBuffer src, int srcWidth, int srcHeight,
                                    int rotation, int cropX, int cropY, int[] size) {
        int w = size[0], h = size[1];
        if (format != FORMAT_RGBA || rotation % 90 != 0 || rotation < 0 || rotation > 270
                || w <= 0 || h <= 0 || cropX < 0 || cropY < 0 || cropX + w > srcWidth || cropY + h > srcHeight
                || ((cropY + h - 1) * srcWidth + cropX + w) * 4 > src.limit()) {
            return -1;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int outW = turned ? h : w, outH = turned ? w : h;
        int chromaW = (outW + 1) / 2, chromaH = (outH + 1) / 2;
        int ySize = outW * outH, chromaSize = chromaW * chromaH;
        if (ySize + 2 * chromaSize > dst.capacity()) {
            return -1;
        }
        int[] rgb = new int[3];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                pixel(src, srcWidth, cropX, cropY, w, h, rotation, x, y, rgb);
                dst.put(y * outW + x, (byte) (((66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128) >> 8) + 16));
            }
        }
        int[] sum = new int[3];
        for (int y = 0; y < chromaH; y++) {
            for (int x = 0; x < chromaW; x++) {
                sum[0] = sum[1] = sum[2] = 0;
                int n = 0;
                for (int dy = 2 * y; dy < Math.min(2 * y + 2, outH); dy++) {
                    for (int dx = 2 * x; dx < Math.min(2 * x + 2, outW); dx++, n++) {
                        pixel(src, srcWidth, cropX, cropY, w, h, rotation, dx, dy, rgb);
                        sum[0] += rgb[0];
                        sum[1] += rgb[1];
                        sum[2] += rgb[2];
                    }
                }
                int r = sum[0] / n, g = sum[1] / n, b = sum[2] / n;
                dst.put(ySize + y * chromaW + x, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dst.put(ySize + chromaSize + y * chromaW + x, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
        size[0] = outW;
        size[1] = outH;
        return 0;
    }

    /** Reads into rgb the window pixel that lands at (x, y) of the output rotated by rotation. */
    private static void pixel(ByteBuffer src, int srcWidth, int cropX, int cropY, int w, int h, int rotation,
                              int x, int y, int[] rgb) {
        int sx, sy;
        switch (rotation) {
            case 90:
                sx = y;
                sy = h - 1 - x;
                break;
            case 180:
                sx = w - 1 - x;
                sy = h - 1 - y;
                break;
            case 270:
                sx = w - 1 - y;
                sy = x;
                break;
            default:
                sx = x;
                sy = y;
        }
        int i = ((cropY + sy) * srcWidth + cropX + sx) * 4;
        rgb[0] = src.get(i) & 0xff;
        rgb[1] = src.get(i + 1) & 0xff;
        rgb[2] = src.get(i + 2) & 0xff;
    }

    public static int onCaptureEnhance(int type, String json) {
        ZmfVideo.logInfo("onCaptureEnhance " + type + " " + json);
        return 0;
    }
}
