/*
 * Converts 4x4 NV12 and NV21 frames, each made of four 2x2 colour blocks, to ARGB bitmaps through
 * JNIUtils and checks every pixel. frame writes 16 Y bytes, then an interleaved chroma plane with
 * one pair per block: U first for NV12, V first for NV21. assertBlocks expects each pixel to be
 * opaque and within 2 of its block's colour on every channel.
 */
package velsavo.com.l1mini;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera frames (NV12 from l1bg, NV21) that L1ADASService, Dashboard and L1_IVI_FreeWindow show. */
public class JNIUtilsTest extends AppTest {
    // BT.601 limited-range Y,U,V of red, green, blue, white: the four 2x2 blocks of a 4x4 frame.
    static final int[][] YUV = {{81, 90, 240}, {145, 54, 34}, {41, 240, 110}, {235, 128, 128}};
    static final int[] RGB = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    static byte[] frame(boolean nv21) {
        // 16 luma bytes plus a 2x2 chroma grid of two bytes each.
        byte[] data = new byte[16 + 8];
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                data[y * 4 + x] = (byte) YUV[(y / 2) * 2 + x / 2][0];
        for (int b = 0; b < 4; b++) {
            // Block b's pair sits at 16 + row*4 + column*2; for example block 3 is at 16 + 4 + 2 =
            // 22.
            int at = 16 + (b / 2) * 4 + (b % 2) * 2;
            data[at] = (byte) YUV[b][nv21 ? 2 : 1];
            data[at + 1] = (byte) YUV[b][nv21 ? 1 : 2];
        }
        return data;
    }

    static void assertColour(int want, int got) {
        String msg = Integer.toHexString(want) + " vs " + Integer.toHexString(got);
        assertEquals(msg, 0xff, Color.alpha(got));
        assertTrue(msg, Math.abs(Color.red(want) - Color.red(got)) <= 2);
        assertTrue(msg, Math.abs(Color.green(want) - Color.green(got)) <= 2);
        assertTrue(msg, Math.abs(Color.blue(want) - Color.blue(got)) <= 2);
    }

    static void assertBlocks(Bitmap bmp) {
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                assertColour(RGB[(y / 2) * 2 + x / 2], bmp.getPixel(x, y));
    }

    @Test
    public void nv12AndNv21BecomeTheirColours() {
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        JNIUtils.Jni_NV12ToBitmap(frame(false), bmp);
        assertBlocks(bmp);
        JNIUtils.Jni_NV21ToBitmap(frame(true), bmp);
        assertBlocks(bmp);
    }
}
