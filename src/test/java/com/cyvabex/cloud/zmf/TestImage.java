/*
 * Gives tests an android.media.Image without a camera: the constructor stores format, size and
 * planes, plane() wraps a buffer with fixed strides, and the rest of Image answers 0 or does
 * nothing.
 */
package com.cyvabex.cloud.zmf;

import android.media.Image;

import java.nio.ByteBuffer;

/** A test-made Image of the given format, size and planes. */
class TestImage extends Image {
    private final int format;
    private final int width;
    private final int height;
    private final Plane[] planes;

    TestImage(int format, int width, int height, Plane... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.planes = planes;
        // Image's own methods, such as getCropRect, check this inherited flag and throw
        // IllegalStateException while it is false.
        mIsImageValid = true;
    }

    /**
     * getBuffer hands back the same buffer object every time, so a position moved by one reader is
     * still moved at the next call.
     */
    static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Does nothing, so the buffers stay readable after close.
     */
    @Override
    public void close() {
    }
}
