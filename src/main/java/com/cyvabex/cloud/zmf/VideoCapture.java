/*
 * Declares the camera source the video engine drives. Cameras are picked by index or string id,
 * capture is started and stopped per id, and orientation, rotation, focus and effects are set or
 * queried. Results come back as int status codes, and values are written into arrays the caller
 * allocates.
 */
package com.cyvabex.cloud.zmf;

import android.content.Context;

import org.json.JSONObject;

/**
 * A camera that the video engine drives: it lists the cameras, starts and stops capture on one of
 * them, and hands the frames to the engine.
 */
public abstract class VideoCapture {
    /**
     * The context is taken but not kept here, so subclasses must store what they need themselves.
     */
    public VideoCapture(Context context) {
    }

    /**
     * Every method below returns an int status, except the two that return camera ids. Array
     * parameters such as strResult and type are filled in as outputs.
     */
    public abstract int effect(int type, JSONObject jsonObject, Object[] objects);

    public abstract String getCaptureBack();

    public abstract String getCaptureFront();

    public abstract int getCount();

    public abstract int getIndexById(String id);

    public abstract int getName(int index, String[] strResult);

    public abstract int getOrient(String id, int[] type);

    public abstract int rotate(String id, int angle);

    public abstract int start(String id, int nWidth, int nHeight, int frameRate);

    public abstract int stop(String id);

    public abstract int stopAll();

    public abstract int focusAtPoint(String id, float[] rect, int touchAngle, float w, float h);
}
