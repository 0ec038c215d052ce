/*
 * Drives CamXView through one capture session against Robolectric's camera shadows and prints
 * every return value. The calls go in order: camera count and names, the front and back ids, the
 * front camera's orientation, start, an effect, a rotation, stop and stop-all. addCamera registers
 * both cameras with the CameraManager shadow before CamXView is built, so they are already listed
 * whatever CamXView reads when it is constructed. What the ZmfVideo stub logged meanwhile is
 * printed last from ShadowLog.
 */
package com.cyvabex.cloud.zmf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.activity.ComponentActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

/**
 * Plays the video engine's calls on CamXView, with Robolectric's camera shadows as the device (a
 * back camera, sensor 90, and a front camera, sensor 270), and prints each result and the engine's
 * log lines. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
    @After
    public void shutDown() throws Exception {
        // Shuts down CameraX's process-wide provider and waits on its future, so the next test in
        // the same JVM starts with a fresh provider and not one tied to a finished activity.
        ProcessCameraProvider.shutdown().get();
    }

    /**
     * The timeout ends the run after 60 seconds if a call never returns.
     */
    @Test(timeout = 60000)
    public void engineCalls() throws Exception {
        // setup() takes the activity through create, start and resume before CamXView gets it.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        addCamera(activity, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        CamXView camera = new CamXView(activity);

        System.out.println("getCount: " + camera.getCount());
        for (int i = 0; i < camera.getCount(); i++) {
            // A fresh two-slot array each round, printed after getName so that whatever the call
            // wrote into it shows.
            String[] name = new String[2];
            System.out.println("getName(" + i + "): " + camera.getName(i, name) + " " + Arrays.toString(name));
        }
        String front = camera.getCaptureFront();
        System.out.println("getCaptureFront: " + front + ", getCaptureBack: " + camera.getCaptureBack());
        int[] orient = new int[3];
        System.out.println("getOrient(" + front + "): " + camera.getOrient(front, orient) + " " + Arrays.toString(orient));
        // 640 x 480 is the only YUV_420_888 size that addCamera offers.
        System.out.println("start(" + front + ", 640, 480, 15): " + camera.start(front, 640, 480, 15));
        System.out.println("effect: " + camera.effect(1, new JSONObject("{\"beauty\":0.5}"), null));
        System.out.println("rotate(" + front + ", 90): " + camera.rotate(front, 90));
        System.out.println("stop(" + front + "): " + camera.stop(front));
        System.out.println("stopAll: " + camera.stopAll());
        // ShadowLog keeps, in order, every android.util.Log call made under the stub's tag:
        // logInfo, logError, onCapture and onCaptureDidStop all write there.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ZmfVideo.TAG)) {
            System.out.println("engine log: " + item.msg);
        }
    }

    static void addCamera(Context context, String id, int facing, int sensorOrientation) {
        // CameraCharacteristics has no public constructor, so Robolectric builds one and each key
        // is set through its shadow.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The camera's only stream configuration: one YUV_420_888 output at 640 x 480.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        // Adds the camera under id to the CameraManager shadow, so camera2 lists it.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }
}
