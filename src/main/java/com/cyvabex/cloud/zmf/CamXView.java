/*
 * Captures camera frames through CameraX and passes them on as I420 buffers, while camera listing,
 * lens facing and sensor orientation come straight from the Camera2 CameraManager. start checks
 * the id and reads its orientation, then binds an RGBA ImageAnalysis to a single-thread executor.
 * For each frame the analyzer drops frames to hold the requested rate, center-crops, converts
 * through Zmf.convertToI420 and reports through ZmfVideo.onCapture. The analyzer thread shares the
 * frame clock, crop size, rotation and capture id with the caller's thread, and stop or stopAll
 * tear everything down and report the end of the capture.
 */
package com.cyvabex.cloud.zmf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.SystemClock;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class CamXView extends VideoCapture {
    // Camera class that uses CameraX api for capture.
    CamXView(Context context) {
        super(context);
        _context = context;
        _cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public int effect(int type, JSONObject jsonObject, Object[] objects) {
        // A null jsonObject is passed on as an empty string.
        return Zmf.onCaptureEnhance(type, jsonObject != null ? jsonObject.toString() : "");
    }

    @Override
    public String getCaptureBack() {
        // Returns the first id in getCameraIdList whose lens faces back, or null when none does or
        // the lookup throws.
        String backId = null;
        try {
            String[] idList = _cameraManager.getCameraIdList();
            for (int n = 0; n < idList.length; n++) {
                String id = idList[n];
                CameraCharacteristics cameraCharacteristics = _cameraManager.getCameraCharacteristics(id);
                int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backId = id;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("getCaptureBack failed");
        }
        return backId;
    }

    @Override
    public String getCaptureFront() {
        // Same scan as getCaptureBack but for the front lens, with null meaning none found or a
        // failed lookup.
        String frontId = null;
        try {
            String[] idList = _cameraManager.getCameraIdList();
            for (int n = 0; n < idList.length; n++) {
                String id = idList[n];
                CameraCharacteristics cameraCharacteristics = _cameraManager.getCameraCharacteristics(id);
                int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontId = id;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("getCaptureFront failed");
        }
        return frontId;
    }

    @Override
    public int getCount() {
        // Stays 0 when the id list cannot be read.
        int count = 0;
        try {
            count = _cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public int getIndexById(String id) {
        // The index is the id's position in getCameraIdList, or -1 when it is absent or the lookup
        // fails; start and getOrient use a negative result to reject the id.
        int index = -1;
        try {
            String[] idList = _cameraManager.getCameraIdList();
            for (int n = 0; n < idList.length; n++) {
                if (id.equals(idList[n])) {
                    index = n;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("open failed:" + id);
        }
        return index;
    }

    @Override
    public int getName(int index, String[] strResult) {
        // Fills strResult[0] with the id and strResult[1] with a description; any lens not facing
        // back is labelled front. An index out of range lands in the catch, which empties both
        // entries and returns -1.
        try {
            strResult[0] = _cameraManager.getCameraIdList()[index];
            CameraCharacteristics cameraCharacteristics = _cameraManager.getCameraCharacteristics(strResult[0]);
            final Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                strResult[1] = "Camera " + index + ", Facing back, Orientation " + sensorOrientation;
            } else {
                strResult[1] = "Camera " + index + ", Facing front, Orientation " + sensorOrientation;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("open failed:" + index);
            strResult[0] = "";
            strResult[1] = "";
            return -1;
        }
        return 0;
    }

    @Override
    public int getOrient(String id, int[] type) {
        if (getIndexById(id) < 0) {
            return -1;
        }
        try {
            CameraCharacteristics cameraCharacteristics = _cameraManager.getCameraCharacteristics(id);
            final Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                type[0] = 1;
                // Adding 360 before the remainder keeps the angle within 0..359 even for a
                // negative input.
                sensorOrientation += 360;
                type[1] = sensorOrientation % 360;
                type[2] = (360 - type[1]) % 360;
            } else {
                type[0] = 2;
                sensorOrientation += 360;
                type[2] = type[1] = sensorOrientation % 360;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("open failed:" + id);
            return -1;
        }
        return 0;
    }

    @Override
    public int rotate(String id, int angle) {
        // Only stored; the analyzer reads it on every frame, so a new angle applies from the next
        // frame without a restart.
        _rotateAngle = angle;
        return 0;
    }

    @Override
    public int start(String id, int nWidth, int nHeight, int frameRate) {
        if (getIndexById(id) < 0) {
            ZmfVideo.logError(id + " invalid id");
            return -1;
        }
        // Starting the id that is already running is refused, while a different id goes on and
        // replaces the running capture.
        if (_captureId != null && _captureId.equals(id)) {
            ZmfVideo.logError(id + " already started");
            return -1;
        }
        // Frame interval in whole milliseconds, e.g. 30 fps gives 33; frameRate must be positive,
        // since zero throws ArithmeticException from this integer division.
        _deltime = 1000 / frameRate;
        _lasttime = SystemClock.elapsedRealtime();
        // _captureId is set before the remaining checks, so each failure path below resets it to
        // null.
        _captureId = id;
        _croppedSize[0] = nWidth;
        _croppedSize[1] = nHeight;
        _cameraProviderFuture = ProcessCameraProvider.getInstance(_context);
        if (_cameraProviderFuture == null) {
            // No ProcessCameraProvider found
            ZmfVideo.logError("get ProcessCameraProvider failed");
            _captureId = null;
            return -1;
        }
        int[] type = new int[3];
        if (getOrient(_captureId, type) < 0) {
            ZmfVideo.logError(id + " get orient failed");
            _captureId = null;
            return -1;
        }
        // The sensor angle, later combined with the user rotation and device orientation for every
        // frame.
        _camAngle = type[1];
        int lensFacing;
        // _dir is +1 for front and -1 for back and is the sign applied to the device orientation
        // per frame. The CameraX selector picks a camera by lens facing only, not by id.
        if (type[0] == 1) {
            _dir = 1;
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        } else {
            _dir = -1;
            lensFacing = CameraSelector.LENS_FACING_BACK;
        }
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        if (cameraSelector == null) {
            ZmfVideo.logError("build cameraSelector failed");
            _captureId = null;
            return -1;
        }
        try {
            // get blocks until the provider future completes.
            _cameraProvider = _cameraProviderFuture.get();
            if (_cameraProvider == null) {
                ZmfVideo.logError("get no cameraProvider");
                _captureId = null;
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZmfVideo.logError("get cameraProvider failed");
            _captureId = null;
            return -1;
        }
        // A start on another id replaces the running capture, so its analyzer thread is released.
        if (_cameraExecutor != null) {
            _cameraExecutor.shutdown();
        }
        _cameraExecutor = Executors.newSingleThreadExecutor();
        if (_cameraExecutor == null) {
            ZmfVideo.logError("get _cameraExecutor failed");
            _captureId = null;
            return -1;
        }

        int w, h;
        // The target resolution puts the longer side along the screen's longer axis, so a 640x480
        // request in portrait asks for 480x640.
        Configuration config = _context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            w = _croppedSize[0] > _croppedSize[1] ? _croppedSize[0] : _croppedSize[1];
            h = _croppedSize[0] > _croppedSize[1] ? _croppedSize[1] : _croppedSize[0];
        } else { // Configuration.ORIENTATION_PORTRAIT
            w = _croppedSize[0] > _croppedSize[1] ? _croppedSize[1] : _croppedSize[0];
            h = _croppedSize[0] > _croppedSize[1] ? _croppedSize[0] : _croppedSize[1];
        }

        Size resolutionSize = new Size(w, h);
        // KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy, so a slow
        // conversion skips frames instead of queueing them.
        _imageAnalyzer = new ImageAnalysis.Builder()
                .setTargetResolution(resolutionSize)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        _imageAnalyzer.setAnalyzer(_cameraExecutor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy imageProxy) {
                try {
                    long now = SystemClock.elapsedRealtime();
                    // Frames less than one interval after _lasttime are closed unused; a clock
                    // reading earlier than _lasttime resets the baseline instead.
                    if (now - _lasttime < _deltime) {
                        if (now < _lasttime) {
                            // time wrap
                            _lasttime = now;
                        }
                        imageProxy.close();
                        return;
                    } else {
                        // _lasttime moves forward in whole intervals, staying on a fixed grid.
                        // With interval 33, _lasttime 1000 and now 1100 it steps to 1033, 1066 and
                        // 1099, then stops because 1132 is past now.
                        do {
                            _lasttime += _deltime;
                        } while (_lasttime + _deltime <= now);
                    }

                    int srcWidth = imageProxy.getWidth(), srcHeight = imageProxy.getHeight();
                    Image image = imageProxy.getImage();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer srcBuffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // A zero or oversized crop dimension falls back to the source size, and it is
                    // written into the shared array, so it persists for later frames.
                    if (_croppedSize[0] == 0 || _croppedSize[0] > srcWidth) {
                        _croppedSize[0] = srcWidth;
                    }
                    if (_croppedSize[1] == 0 || _croppedSize[1] > srcHeight) {
                        _croppedSize[1] = srcHeight;
                    }
                    // The crop is centered and its origin rounded down to a multiple of 8: source
                    // width 1280 with crop 700 gives (580 >> 1) = 290, then 288.
                    int cropX0 = (srcWidth - _croppedSize[0]) >> 1;
                    int cropY0 = (srcHeight - _croppedSize[1]) >> 1;
                    cropX0 = cropX0 & (~7);
                    cropY0 = cropY0 & (~7);
                    // With padded rows the width becomes the row stride in pixels and the
                    // horizontal crop offset drops to 0; rowStride 5376 with pixelStride 4 gives
                    // 1344.
                    if (srcWidth != rowStride / pixelStride) {
                        srcWidth = rowStride / pixelStride;
                        cropX0 = 0;
                    }
                    int rotAngle = _rotateAngle;
                    // I420 takes 1.5 bytes per pixel, and the direct buffer is reused and only
                    // grows.
                    int dstSize = srcWidth * srcHeight * 3 / 2;
                    if (_bufI420 == null || dstSize > _bufI420.capacity()) {
                        _bufI420 = ByteBuffer.allocateDirect(dstSize).order(ByteOrder.nativeOrder());
                    }
                    int ret = Zmf.convertToI420(_bufI420, 4, srcBuffer, srcWidth, srcHeight,
                            rotAngle, cropX0, cropY0, _croppedSize);
                    if (ret == 0) {
                        // e.g. a sensor angle of 90 with a user rotation of 270 gives (90 + 360 -
                        // 270) % 360 = 180. The device orientation is added to the sensor angle
                        // with _dir as its sign, so a value of 90 with a front sensor angle of 270
                        // gives 0.
                        int insertAngle = (_camAngle + 360 - rotAngle) % 360;
                        int captureOrientation = (ZmfVideo.captureOrientation() * _dir + _camAngle + 360) % 360;
                        // 1 for front and 2 for back, the same codes getOrient returns in type[0].
                        ZmfVideo.onCapture(_captureId, _dir == 1 ? 1 : 2,
                                captureOrientation, insertAngle, _croppedSize, _bufI420);

                        // After a 90 or 270 rotation the two entries of the shared size are
                        // swapped once the frame has been reported.
                        if (rotAngle == 90 || rotAngle == 270) {
                            int tempSize = _croppedSize[0];
                            _croppedSize[0] = _croppedSize[1];
                            _croppedSize[1] = tempSize;
                        }
                    } else {
                        ZmfVideo.logError("Zmf_ConvertToI420 failed");
                        imageProxy.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZmfVideo.logError("analyze failed");
                } finally {
                    // Every frame is closed here, which ImageAnalysis needs before it delivers the
                    // next one.
                    imageProxy.close();
                }
            }
        });

        // Unbind use cases before rebinding
        _cameraProvider.unbindAll();

        // Bind use cases to camera
        _camera = _cameraProvider.bindToLifecycle((LifecycleOwner) _context,
                cameraSelector, _imageAnalyzer);
        // The binding above ties the camera to _context's lifecycle, so _context must be a
        // LifecycleOwner or the cast throws ClassCastException, which start does not catch.
        if (_camera == null) {
            ZmfVideo.logError("bindToLifecycle failed");
            _captureId = null;
            return -1;
        }
        ZmfVideo.logInfo("CamXView camera startPreview");
        return 0;
    }

    @Override
    public int stop(String id) {
        if (_cameraProvider != null) {
            _cameraProvider.unbindAll();
            _cameraProvider = null;
        }
        _camera = null;

        if (_cameraProviderFuture != null) {
            _cameraProviderFuture.cancel(true);
            _cameraProviderFuture = null;
        }
        if (_imageAnalyzer != null) {
            _imageAnalyzer.clearAnalyzer();
            _imageAnalyzer = null;
        }
        if (_cameraExecutor != null) {
            _cameraExecutor.shutdown();
            _cameraExecutor = null;
        }
        // onCaptureDidStop is sent only when a capture was running, so a repeated stop reports
        // nothing.
        if (_captureId != null) {
            ZmfVideo.onCaptureDidStop(_captureId);
            _captureId = null;
        }
        ZmfVideo.logInfo("CamXView camera stopPreview");
        return 0;
    }

    @Override
    public int stopAll() {
        if (_cameraProvider != null) {
            _cameraProvider.unbindAll();
            _cameraProvider = null;
        }
        _camera = null;

        if (_cameraProviderFuture != null) {
            _cameraProviderFuture.cancel(true);
            _cameraProviderFuture = null;
        }
        if (_imageAnalyzer != null) {
            _imageAnalyzer.clearAnalyzer();
            _imageAnalyzer = null;
        }
        if (_cameraExecutor != null) {
            _cameraExecutor.shutdown();
            _cameraExecutor = null;
        }
        if (_captureId != null) {
            ZmfVideo.onCaptureDidStop(_captureId);
            _captureId = null;
        }
        ZmfVideo.logInfo("CamXView camera stopPreview");
        return 0;
    }

    @Override
    public int focusAtPoint(String id, float[] rect, int touchAngle, float w, float h) {
        return 0;
    }

    private Context _context;
    private CameraManager _cameraManager;
    /**
     * Obtained again on every start and cancelled on stop.
     */
    private ListenableFuture<ProcessCameraProvider> _cameraProviderFuture;
    private ProcessCameraProvider _cameraProvider;
    private Camera _camera;
    /**
     * Direct, native-order output buffer reused across frames and handed to onCapture.
     */
    private ByteBuffer _bufI420;
    /**
     * Non-null while a capture runs; it is also the id reported with each frame.
     */
    private String _captureId;
    private int _dir;
    /**
     * Milliseconds between delivered frames.
     */
    private int _deltime;
    /**
     * Sensor angle from getOrient type[1].
     */
    private int _camAngle;
    /**
     * Rotation requested through rotate, read by the analyzer thread.
     */
    private int _rotateAngle;
    /**
     * Requested crop as {width, height}; the analyzer clamps it to the source size and swaps it
     * after quarter-turn rotations.
     */
    private int[] _croppedSize = new int[2];

    /**
     * A single thread, so analyze calls never overlap on the shared fields.
     */
    private ExecutorService _cameraExecutor;
    private ImageAnalysis _imageAnalyzer;

    /**
     * Grid time of the last frame that was passed on, in elapsedRealtime milliseconds.
     */
    private long _lasttime;
}
