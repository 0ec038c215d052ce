package com.cyvabex.cloud.zmf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies a YUV_420_888 Image into one packed buffer, luma followed by chroma, in the layout given
 * by zmfFormat().
 */
class YuvBuffer {
    // flags kept in the high bits of the format value
    private static final int FLAG_STD = (1 << 28);
    private static final int FLAG_GAP = (1 << 29);
    /**
     * Bits 28 and up hold layout flags, and zmfFormat is the value with them cleared. For example,
     * FLAG_GAP|1 gives 1.
     */
    private static final int FLAG_MASK = (~(FLAG_STD - 1));

    public YuvBuffer(Image image) throws Exception {
        _flags = check_YUV_420_888_Image(image);
        _zmfFmt = _flags & ~FLAG_MASK;
    }

    /**
     * Returns true when lo starts one byte after hi in the same memory, which makes the two planes
     * one interleaved chroma plane. The first 8 bytes must match, then writes to hi at offset 1
     * must show up in lo at offset 0. The original byte is restored afterwards, and hi must be
     * writable and hold at least 9 bytes.
     */
    private static boolean checkOverlapped(ByteBuffer hi, ByteBuffer lo) {
        if (lo.getLong(0) == hi.getLong(1)) {
            byte org = hi.get(1);
            boolean ret = false;
            hi.put(1, (byte) 0);
            if (lo.get(0) == (byte) 0) {
                hi.put(1, (byte) 0xff);
                if (lo.get(0) == (byte) 0xff) {
                    ret = true;
                }
            }
            hi.put(1, org);
            return ret;
        }

        return false;
    }

    private static int check_YUV_420_888_Image(Image image) throws Exception {
        if (image.getFormat() != ImageFormat.YUV_420_888)
            throw new Exception("Illegal image format");

        ByteBuffer v, u;
        Image.Plane[] planes = image.getPlanes();
        u = planes[1].getBuffer();
        v = planes[2].getBuffer();
        int yStride = planes[0].getRowStride();
        if (planes[0].getPixelStride() != 1)
            throw new Exception("Illegal y plane pixelstride");

        int uStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        // A chroma row stride other than the luma stride scaled by pixel stride means padded rows.
        // For example, luma stride 640 with pixel stride 2 expects chroma stride 640. Such images
        // take the row-by-row gather path.
        if (uStride * 2 != yStride * uPixelStride
                || vStride * 2 != yStride * vPixelStride)
            return (FLAG_GAP|1);

        if (uPixelStride == vPixelStride) {
            if (uPixelStride == 1)
                return (FLAG_STD|1);

            // Interleaved planes are probed only off ChromeOS. When the probe is skipped or fails,
            // pixel stride 2 ends up as format 1 with a stepped copy.
            if (uPixelStride == 2 && ! ZmfVideo.isChromeOS) {
                if (checkOverlapped(v, u))
                    return 13;
                if (checkOverlapped(u, v))
                    return 14;
            }
        }

        return 1;
    }

    public ByteBuffer buffer() {
        return _imgBuf;
    }

    public Rect crop() {
        return _crop;
    }

    public int height() {
        return _imgH;
    }

    /**
     * Call this when the plane layout may have changed, because update relies on the format found
     * here.
     */
    public void reset(Image image) throws Exception {
        _flags = check_YUV_420_888_Image(image);
        _zmfFmt = _flags & ~FLAG_MASK;
    }

    public void update(Image image) {
        ByteBuffer y, v, u;
        Image.Plane[] planes = image.getPlanes();
        y = planes[0].getBuffer();
        u = planes[1].getBuffer();
        v = planes[2].getBuffer();
        // Width is the luma row stride, so padding counts as pixels, and height comes from the
        // luma byte count, rounded up as the last row may stop at the image width. For example,
        // stride 640 with 307200 bytes gives 480, and so does stride 704 with 337856 bytes.
        _imgW = planes[0].getRowStride();
        _imgH = (y.remaining() + _imgW - 1) / _imgW;
        int ySize = _imgW * _imgH;
        // the bytes that the planes' short last rows lack; they stay padding in the packed buffer
        int gap = ySize - y.remaining();
        _crop = image.getCropRect();

        // allocate buffer
        int dstSize = ySize * 3 / 2;
        if (_imgBuf == null || dstSize > _imgBuf.capacity())
            _imgBuf = ByteBuffer.allocateDirect(dstSize).order(ByteOrder.nativeOrder());

        // copy y plane
        _imgBuf.position(0);
        _imgBuf.put(y);
        _imgBuf.position(ySize);

        // copy u/v planes
        int uSize = u.remaining();
        int vSize = v.remaining();

        // Format 13, reported as NV21, copies the interleaved plane through v, which holds one
        // byte less than ySize/2, and the gap less when its last row is short. The last byte is
        // taken from u. For example, 640x480 copies 153599 bytes, then u at 153598.
        if (_zmfFmt == 13) {
            if (uSize < ySize / 2 - 1 - gap || vSize < ySize / 2 - 1 - gap)
                throw new RuntimeException("Illegal NV21");
            v.limit(v.position() + ySize / 2 - 1 - gap);
            _imgBuf.put(v).put(u.get(ySize / 2 -2 - gap));
        }
        else if (_zmfFmt == 14) {
            if (vSize < ySize / 2 - 1 - gap || uSize < ySize / 2 - 1 - gap)
                throw new RuntimeException("Illegal NV12");
            u.limit(u.position() + ySize / 2 - 1 - gap);
            _imgBuf.put(u).put(v.get(ySize / 2 -2 - gap));
        }
        else if (_zmfFmt == 1) {
            if ((_flags & FLAG_STD) != 0) {
                // Standard I420 Format
                if (vSize < ySize / 4 - gap / 2 || uSize < ySize / 4 - gap / 2)
                    throw new RuntimeException("Illegal std I420");
                u.limit(u.position() + ySize / 4 - gap / 2);
                v.limit(v.position() + ySize / 4 - gap / 2);
                _imgBuf.put(u).position(ySize + ySize / 4);
                _imgBuf.put(v);
            }
            else if ((_flags & FLAG_GAP) != 0) {
                int uStride = planes[1].getRowStride();
                int uPixelStride = planes[1].getPixelStride();
                for (int row = 0; row < _imgH / 2; row++)
                    for (int x = 0; x < _imgW / 2; x++)
                        _imgBuf.put(u.get(Math.min(x * uPixelStride + row * uStride, uSize - 1)));

                int vStride = planes[2].getRowStride();
                int vPixelStride = planes[2].getPixelStride();
                for (int row = 0; row < _imgH / 2; row++)
                    for (int x = 0; x < _imgW / 2; x++)
                        _imgBuf.put(v.get(Math.min(x * vPixelStride + row * vStride, vSize - 1)));
            }
            else {
                // 2 same gaps between U/V planes
                int uPixelStride = planes[1].getPixelStride();
                int vPixelStride = planes[2].getPixelStride();
                for (int i = 0, i2 = 0; i < ySize / 4; i++, i2 += uPixelStride)
                    _imgBuf.put(u.get(Math.min(i2, uSize - 1)));
                for (int i = 0, i2 = 0; i < ySize / 4; i++, i2 += vPixelStride)
                    _imgBuf.put(v.get(Math.min(i2, vSize - 1)));
            }
        }
    }

    public int width() {
        return _imgW;
    }

    public int zmfFormat() {
        return _zmfFmt;
    }

    private ByteBuffer _imgBuf;
    private Rect _crop;
    private int _imgW;
    private int _imgH;
    private int _flags;
    private int _zmfFmt;
}
