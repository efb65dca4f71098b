package velsavo.com.l1mini;

import android.graphics.Bitmap;

/**
 * Turns camera frames into the ARGB pixels of a Bitmap, in plain Java. A frame is a Y plane of
 * width*height bytes, then one plane of half width and half height whose chroma samples are
 * interleaved: U,V for NV12, V,U for NV21. The bitmap's width and height are the frame's. Colours
 * follow BT.601 limited range (Y 16..235, U and V 16..240 around 128).
 */
public class JNIUtils {

    public static void Jni_NV12ToBitmap(byte[] data, Bitmap bmp) {
        toBitmap(data, bmp, 0);
    }

    public static void Jni_NV21ToBitmap(byte[] data, Bitmap bmp) {
        toBitmap(data, bmp, 1);
    }

    /**
     * uOffset is where U sits in each chroma pair: 0 for NV12, 1 for NV21.
     */
    private static void toBitmap(byte[] data, Bitmap bmp, int uOffset) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int frameSize = width * height;
        int[] pixels = new int[frameSize];

        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int uv = uvRow + (i & ~1);
                int c = 298 * ((data[j * width + i] & 0xff) - 16) + 128;
                int u = (data[uv + uOffset] & 0xff) - 128;
                int v = (data[uv + 1 - uOffset] & 0xff) - 128;
                int r = clamp((c + 409 * v) >> 8);
                int g = clamp((c - 100 * u - 208 * v) >> 8);
                int b = clamp((c + 516 * u) >> 8);
                pixels[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }
}
