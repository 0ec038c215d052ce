/*
 * Feeds YuvBuffer hand-built YUV_420_888 TestImages and checks the bytes it packs, its size and
 * its zmfFormat. Each plane counts up from a known start (luma from 0, U from 100, V from 200), so
 * every expected output is a concatenation of such runs. The cases cover planar chroma,
 * interleaved chroma whose U and V planes overlap in one buffer, padded or stepped chroma rows, a
 * frame whose last rows are short, and a non-YUV image.
 */
package com.cyvabex.cloud.zmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.ImageFormat;
import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** An 8 x 4 image: 32 luma bytes, then 8 bytes of each chroma plane. */
@RunWith(RobolectricTestRunner.class)
public class YuvBufferTest {
    @Test
    public void packsI420() throws Exception {
        // Chroma stride 4 with step 1 is tight (4 samples by 2 rows), so the expected output is
        // the three planes back to back, with zmfFormat 1.
        YuvBuffer yuv = pack(ByteBuffer.wrap(bytes(100, 8)), ByteBuffer.wrap(bytes(200, 8)), 4, 1);
        assertEquals(1, yuv.zmfFormat());
        assertEquals(8, yuv.width());
        assertEquals(4, yuv.height());
        assertArrayEquals(concat(bytes(0, 32), bytes(100, 8), bytes(200, 8)), packed(yuv));
    }

    @Test
    public void packsInterleavedChromaAsNv21OrNv12() throws Exception {
        ByteBuffer vu = ByteBuffer.wrap(bytes(100, 16));
        // V's slice starts at byte 0 of a 16-byte buffer and U's at byte 1. Each slice is 15
        // bytes, ending at U's last sample. The interleaved block is expected unchanged after
        // luma, with zmfFormat 13.
        YuvBuffer nv21 = pack(vu.slice(1, 15), vu.slice(0, 15), 8, 2);
        assertEquals(13, nv21.zmfFormat());
        assertArrayEquals(concat(bytes(0, 32), bytes(100, 16)), packed(nv21));

        ByteBuffer uv = ByteBuffer.wrap(bytes(100, 16));
        // Swapping the slices puts U first: the same 16 bytes come out, now with zmfFormat 14.
        YuvBuffer nv12 = pack(uv.slice(0, 15), uv.slice(1, 15), 8, 2);
        assertEquals(14, nv12.zmfFormat());
        assertArrayEquals(concat(bytes(0, 32), bytes(100, 16)), packed(nv12));
    }

    @Test
    public void dropsRowPaddingAndChromaSteps() throws Exception {
        // Chroma rows of 8 bytes hold 4 samples each.
        byte[] u = concat(bytes(100, 4), new byte[4], bytes(104, 4), new byte[4]);
        byte[] v = concat(bytes(200, 4), new byte[4], bytes(204, 4), new byte[4]);
        // Only the first 4 bytes of each 8-byte row are samples, so U packs as 100..107 and the 4
        // zero bytes of each row are dropped.
        YuvBuffer padded = pack(ByteBuffer.wrap(u), ByteBuffer.wrap(v), 8, 1);
        assertEquals(1, padded.zmfFormat());
        assertArrayEquals(concat(bytes(0, 32), bytes(100, 8), bytes(200, 8)), packed(padded));

        // Separate chroma planes with a pixel stride of 2 hold a sample in every other byte.
        byte[] stepU = new byte[16];
        byte[] stepV = new byte[16];
        // Samples sit at even offsets: row 0 reads 0, 2, 4 and 6, and row 1 (stride 8) reads 8,
        // 10, 12 and 14, giving 100..107 with zmfFormat still 1.
        for (int i = 0; i < 8; i++) {
            stepU[2 * i] = (byte) (100 + i);
            stepV[2 * i] = (byte) (200 + i);
        }
        YuvBuffer stepped = pack(ByteBuffer.wrap(stepU), ByteBuffer.wrap(stepV), 8, 2);
        assertEquals(1, stepped.zmfFormat());
        assertArrayEquals(concat(bytes(0, 32), bytes(100, 8), bytes(200, 8)), packed(stepped));
    }

    @Test
    public void countsTheShortLastRowOfAPaddedFrame() throws Exception {
        // Rows of 10 bytes hold 8 pixels, and the last row of each plane stops at the image width.
        Image i420 = new TestImage(ImageFormat.YUV_420_888, 8, 4,
                TestImage.plane(ByteBuffer.wrap(bytes(0, 38)), 10, 1),
                TestImage.plane(ByteBuffer.wrap(bytes(100, 9)), 5, 1),
                TestImage.plane(ByteBuffer.wrap(bytes(200, 9)), 5, 1));
        // Luma is 3 full rows of 10 plus a last row of 8, which makes 38 bytes; each chroma plane
        // is a row of 5 plus 4, which makes 9 bytes.
        YuvBuffer yuv = new YuvBuffer(i420);
        yuv.update(i420);
        // width() gives the row stride 10, not the image width 8, which matches the full-stride
        // rows expected below.
        assertEquals(10, yuv.width());
        assertEquals(4, yuv.height());
        // 60 bytes is 10 x 4 of luma plus two 5 x 2 chroma blocks; each short last row is
        // zero-filled to full stride, adding 2, 1 and 1 bytes.
        byte[] out = new byte[60];
        yuv.buffer().get(0, out);
        assertArrayEquals(concat(bytes(0, 38), new byte[2], bytes(100, 9), new byte[1], bytes(200, 9), new byte[1]), out);

        ByteBuffer vu = ByteBuffer.wrap(bytes(100, 18));
        Image nv21 = new TestImage(ImageFormat.YUV_420_888, 8, 4,
                TestImage.plane(ByteBuffer.wrap(bytes(0, 38)), 10, 1),
                TestImage.plane(vu.slice(1, 17), 10, 2),
                TestImage.plane(vu.slice(0, 17), 10, 2));
        // At stride 10, row 1's last V byte sits at offset 16, so each slice holds 17 bytes and
        // 100..117 come out as one block followed by 2 zero bytes.
        yuv = new YuvBuffer(nv21);
        yuv.update(nv21);
        assertEquals(13, yuv.zmfFormat());
        assertEquals(4, yuv.height());
        yuv.buffer().get(0, out);
        assertArrayEquals(concat(bytes(0, 38), new byte[2], bytes(100, 18), new byte[2]), out);
    }

    @Test
    public void refusesAnImageThatIsNotYuv() {
        Image jpeg = new TestImage(ImageFormat.JPEG, 8, 4);
        assertThrows(Exception.class, () -> new YuvBuffer(jpeg));
    }

    private static YuvBuffer pack(ByteBuffer u, ByteBuffer v, int chromaRowStride, int chromaPixelStride)
            throws Exception {
        Image image = new TestImage(ImageFormat.YUV_420_888, 8, 4,
                TestImage.plane(ByteBuffer.wrap(bytes(0, 32)), 8, 1),
                TestImage.plane(u, chromaRowStride, chromaPixelStride),
                TestImage.plane(v, chromaRowStride, chromaPixelStride));
        YuvBuffer yuv = new YuvBuffer(image);
        yuv.update(image);
        return yuv;
    }

    private static byte[] packed(YuvBuffer yuv) {
        // The copy is sized by the buffer's position, so YuvBuffer must leave the position at the
        // end of the packed bytes; the absolute get does not move it.
        byte[] out = new byte[yuv.buffer().position()];
        yuv.buffer().get(0, out);
        return out;
    }

    private static byte[] bytes(int first, int count) {
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = (byte) (first + i);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            out.put(part);
        }
        return out.array();
    }
}
