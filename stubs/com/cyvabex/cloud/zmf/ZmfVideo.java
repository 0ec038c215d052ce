/*
 * Stand-in for the video engine's Java face (ZmfVideo), whose native engine is not here: it writes
 * what the engine is told to android.util.Log under one tag. The engine was given no device
 * orientation, so captureOrientation() is 0.
 */
package com.cyvabex.cloud.zmf;

import android.util.Log;

import java.nio.ByteBuffer;

public class ZmfVideo {
    public static final String TAG = "ZmfVideo";

    public static boolean isChromeOS = false;

    public static void logInfo(String info) {
        Log.i(TAG, info);
    }

    public static void logError(String error) {
        Log.e(TAG, error);
    }

    public static int captureOrientation() {
        return 0;
    }

    public static void onCapture(String captureId, int face, int imageAngle, int captureAngle,
                                 int[] size, ByteBuffer data) {
        Log.i(TAG, "onCapture " + captureId + " face " + face + " orientation " + imageAngle
                + " insertAngle " + captureAngle + " size " + size[0] + "x" + size[1]);
    }

    public static void onCaptureDidStop(String captureId) {
        Log.i(TAG, "onCaptureDidStop " + captureId);
    }
}
