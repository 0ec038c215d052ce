/*
 * Exercises CamXView against two registered cameras: back id "0" at 90 degrees and front id "1" at
 * 270 degrees. ZmfVideo's onCapture is shadowed by Engine, so every frame handed to the engine is
 * recorded. Frames is injected into CameraX's image-analysis config and feeds hand-made RGBA
 * buffers, while ShadowSystemClock controls how frames are spaced in time. Other engine calls are
 * checked through the messages ZmfVideo logs under its TAG. ProcessCameraProvider is shut down
 * after each test so the next test can configure it again.
 */
package com.cyvabex.cloud.zmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * ZmfVideo is listed as instrumented so the Engine shadow can replace its static onCapture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CamXViewTest.Engine.class,
        instrumentedPackages = {"androidx.camera.core.ImageProcessingUtil", "com.cyvabex.cloud.zmf.ZmfVideo"})
public class CamXViewTest {
    private CamXView camera;

    @Before
    public void setUp() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        CaptureExample.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CaptureExample.addCamera(activity, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        camera = new CamXView(activity);
        // captures is static and outlives a test, so it is emptied before each one.
        Engine.captures.clear();
    }

    @After
    public void shutDown() throws Exception {
        // Shutting the provider down lets the next test's Frames.configure take effect. The wait
        // is bounded at 10 seconds.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void listsTheCameras() {
        // getName fills [id, description] and getOrient fills three ints. The back camera gives
        // {2, 90, 90} and the front camera {1, 270, 90}, and an unknown id gives -1.
        String[] name = new String[2];
        int[] back = new int[3];
        int[] front = new int[3];
        assertEquals(2, camera.getCount());
        assertEquals(0, camera.getName(1, name));
        assertArrayEquals(new String[] {"1", "Camera 1, Facing front, Orientation 270"}, name);
        assertEquals("1", camera.getCaptureFront());
        assertEquals("0", camera.getCaptureBack());
        assertEquals(1, camera.getIndexById("1"));
        assertEquals(0, camera.getOrient("0", back));
        assertEquals(0, camera.getOrient("1", front));
        assertArrayEquals(new int[] {2, 90, 90}, back);
        assertArrayEquals(new int[] {1, 270, 90}, front);
        assertEquals(-1, camera.getIndexById("7"));
        assertEquals(-1, camera.getOrient("7", back));
    }

    @Test
    public void getNameWithABadIndexGivesEmptyStrings() {
        String[] name = {"x", "y"};
        // An index past the end returns -1 and still overwrites both slots with empty strings.
        assertEquals(-1, camera.getName(2, name));
        assertArrayEquals(new String[] {"", ""}, name);
    }

    @Test(timeout = 30000)
    public void startBindsWithTheManifestConfiguration() {
        assertEquals(0, camera.start("1", 640, 480, 15));
        // The engine log proves start went as far as starting the preview.
        assertTrue(engineLog().contains("CamXView camera startPreview"));
    }

    @Test(timeout = 30000)
    public void startRefusesAnUnknownIdAndASecondStart() {
        assertEquals(-1, camera.start("7", 640, 480, 15));
        assertEquals(0, camera.start("0", 640, 480, 15));
        // A second start on an id that is already running is refused with -1.
        assertEquals(-1, camera.start("0", 640, 480, 15));
    }

    @Test(timeout = 30000)
    public void framesAreCroppedConvertedAndHandedToTheEngine() throws Exception {
        // configure runs before start so that the ImageAnalysis created by start uses Frames as
        // its reader.
        Frames frames = Frames.configure();
        assertEquals(0, camera.start("0", 600, 400, 15));
        // 66 ms passes before the first frame, which is one period at 15 fps (1000 / 15 rounded
        // down).
        ShadowSystemClock.advanceBy(Duration.ofMillis(66));
        // The centred window of 600 x 400 starts at (20, 40); 20 rounds down to 16.
        frames.feed(640, 480, whitePixelAt(640, 480, 16, 40));
        assertEquals(List.of("0 face 2 orientation 90 insertAngle 90 size 600x400"), Engine.captures);
        // The white pixel lands in the first byte as luma 235 and its black neighbour as 16. The
        // first byte after the 600 x 400 luma plane is neutral chroma, 128.
        assertEquals((byte) 235, Engine.frame[0]);
        assertEquals((byte) 16, Engine.frame[1]);
        assertEquals((byte) 128, Engine.frame[600 * 400]);
    }

    @Test(timeout = 30000)
    public void framesInsideOneFramePeriodAreDropped() throws Exception {
        Frames frames = Frames.configure();
        camera.start("0", 640, 480, 15);
        // The first frame, with no time passed since start, is dropped. The next one, 66 ms later,
        // is kept, and a third one only 65 ms after that is dropped, leaving one capture.
        frames.feed(640, 480, whitePixelAt(640, 480, 0, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(66));
        frames.feed(640, 480, whitePixelAt(640, 480, 0, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(65));
        frames.feed(640, 480, whitePixelAt(640, 480, 0, 0));
        assertEquals(1, Engine.captures.size());
    }

    @Test(timeout = 30000)
    public void rotatedFramesGiveTheRotatedSizeEachTime() throws Exception {
        Frames frames = Frames.configure();
        camera.start("0", 600, 400, 15);
        // After a quarter turn the insert angle is 0 and the size is swapped to 400 x 600. The
        // window's bottom-left pixel (16, 439) becomes the first output byte.
        assertEquals(0, camera.rotate("0", 90));
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(66));
            frames.feed(640, 480, whitePixelAt(640, 480, 16, 439));
        }
        assertEquals(List.of("0 face 2 orientation 90 insertAngle 0 size 400x600",
                "0 face 2 orientation 90 insertAngle 0 size 400x600"), Engine.captures);
        assertEquals((byte) 235, Engine.frame[0]);
    }

    @Test(timeout = 30000)
    public void frontCameraFramesGiveItsOrientationAndInsertAngle() throws Exception {
        Frames frames = Frames.configure();
        camera.start("1", 640, 480, 15);
        ShadowSystemClock.advanceBy(Duration.ofMillis(66));
        frames.feed(640, 480, whitePixelAt(640, 480, 0, 0));
        // The front camera reports face 1, and its 270-degree orientation doubles as the insert
        // angle. A full-size request needs no crop.
        assertEquals(List.of("1 face 1 orientation 270 insertAngle 270 size 640x480"), Engine.captures);
    }

    @Test(timeout = 30000)
    public void stopAndStopAllTellTheEngine() {
        camera.start("1", 640, 480, 15);
        assertEquals(0, camera.stop("1"));
        assertEquals(0, camera.start("1", 640, 480, 15));
        assertEquals(0, camera.stopAll());
        // stop and stopAll each log the stop of camera 1 once, so the message appears twice.
        assertEquals(2, engineLog().stream().filter("onCaptureDidStop 1"::equals).count());
    }

    @Test
    public void effectHandsTheJsonToTheEngine() throws Exception {
        assertEquals(0, camera.effect(3, new JSONObject("{\"level\":2}"), null));
        assertEquals(0, camera.effect(4, null, null));
        // The type and the JSON text are logged. A null JSON leaves nothing after the type.
        assertTrue(engineLog().containsAll(List.of("onCaptureEnhance 3 {\"level\":2}", "onCaptureEnhance 4 ")));
    }

    private static List<String> engineLog() {
        // Messages logged under ZmfVideo.TAG record engine calls that Engine does not replace.
        return ShadowLog.getLogsForTag(ZmfVideo.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static ByteBuffer whitePixelAt(int width, int height, int x, int y) {
        // Every pixel starts black with alpha 255 at each fourth byte. One pixel is then made
        // white at offset (y * width + x) * 4; for example, (16, 40) in a 640-wide frame is at
        // 102464.
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int i = 3; i < rgba.capacity(); i += 4) {
            rgba.put(i, (byte) 255);
        }
        for (int i = 0; i < 3; i++) {
            rgba.put((y * width + x) * 4 + i, (byte) 255);
        }
        return rgba;
    }

    /** Records what the video engine is handed. */
    @Implements(ZmfVideo.class)
    public static class Engine {
        /**
         * onCapture runs on CameraX's analysis thread while the test thread reads, hence the
         * concurrent list and the volatile frame.
         */
        static final List<String> captures = new CopyOnWriteArrayList<>();
        static volatile byte[] frame;

        @Implementation
        protected static void onCapture(String captureId, int face, int imageAngle, int captureAngle,
                                        int[] size, ByteBuffer data) {
            captures.add(captureId + " face " + face + " orientation " + imageAngle + " insertAngle "
                    + captureAngle + " size " + size[0] + "x" + size[1]);
            // The copy holds width * height * 3 / 2 bytes, a luma plane plus half again for
            // chroma; for 600 x 400 that is 360000. The absolute get leaves the buffer's position
            // alone.
            byte[] copy = new byte[size[0] * size[1] * 3 / 2];
            data.get(0, copy);
            frame = copy;
        }
    }

    /** Hands test-made RGBA frames to CameraX's ImageAnalysis in place of the camera's image reader. */
    static class Frames implements ImageReaderProxy, ImageReaderProxyProvider {
        /**
         * CameraX asks the reader for a surface, so one backed by a SurfaceTexture is kept for it.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;
        private ImageProxy next;
        private long timestamp;

        /**
         * Wraps Camera2's default use-case config factory and changes only IMAGE_ANALYSIS, where
         * Frames is inserted as the image reader provider. Other use cases get their default
         * config. This must happen before the camera provider is first obtained.
         */
        static Frames configure() {
            Frames frames = new Frames();
            UseCaseConfigFactory.Provider camera2 = Camera2Config.defaultConfig().getUseCaseConfigFactoryProvider(null);
            ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                    .setUseCaseConfigFactoryProvider(context -> {
                        UseCaseConfigFactory factory = camera2.newInstance(context);
                        return (type, mode) -> {
                            if (type != UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
                                return factory.getConfig(type, mode);
                            }
                            MutableOptionsBundle options = MutableOptionsBundle.from(factory.getConfig(type, mode));
                            options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, frames);
                            return options;
                        };
                    }).build());
            return frames;
        }

        /** Feeds one frame and waits until CameraX and the analyzer have closed it. */
        void feed(int width, int height, ByteBuffer rgba) throws InterruptedException {
            // The latch opens when the proxy is closed, so feed returns only after the frame has
            // been handled and Engine holds its result.
            CountDownLatch closed = new CountDownLatch(1);
            // The RGBA buffer becomes one plane with strides width * 4 and 4.
            Image image = new TestImage(PixelFormat.RGBA_8888, width, height, TestImage.plane(rgba, width * 4, 4));
            // The timestamp rises with every frame, and the rotation is 0.
            ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), ++timestamp, 0, new Matrix(), 0);
            // next is set under the lock that acquireLatestImage takes on the analysis thread.
            synchronized (this) {
                next = new ImageProxy() {
                    @Override
                    public void close() {
                        closed.countDown();
                    }

                    @Override
                    public Rect getCropRect() {
                        return new Rect(0, 0, width, height);
                    }

                    @Override
                    public void setCropRect(Rect rect) {
                    }

                    @Override
                    public int getFormat() {
                        return PixelFormat.RGBA_8888;
                    }

                    @Override
                    public int getHeight() {
                        return height;
                    }

                    @Override
                    public int getWidth() {
                        return width;
                    }

                    @Override
                    public PlaneProxy[] getPlanes() {
                        return new PlaneProxy[0];
                    }

                    @Override
                    public ImageInfo getImageInfo() {
                        return info;
                    }

                    @Override
                    public Image getImage() {
                        return image;
                    }
                };
            }
            // The listener is told on CameraX's own executor, as a real reader would. It then
            // pulls the frame with acquireLatestImage.
            executor.execute(() -> listener.onImageAvailable(this));
            assertTrue(closed.await(10, TimeUnit.SECONDS));
        }

        @Override
        public ImageReaderProxy newInstance(int width, int height, int format, int queueDepth, long usage) {
            // Every reader CameraX asks for is this one object, whatever size, format or depth is
            // requested.
            return this;
        }

        @Override
        public synchronized ImageProxy acquireLatestImage() {
            // Each frame is handed out once. After that the reader returns null until feed sets
            // another.
            ImageProxy image = next;
            next = null;
            return image;
        }

        @Override
        public ImageProxy acquireNextImage() {
            return acquireLatestImage();
        }

        @Override
        public void close() {
        }

        @Override
        public int getHeight() {
            // The fixed 640 x 480 matches the frames the tests feed.
            return 480;
        }

        @Override
        public int getWidth() {
            return 640;
        }

        @Override
        public int getImageFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getMaxImages() {
            return 4;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
            // Keeps CameraX's listener and executor for feed. feed must not run before CameraX has
            // set them, which start ensures.
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public void clearOnImageAvailableListener() {
        }
    }
}
