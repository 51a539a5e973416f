/*
 * Renders text as a barcode bitmap with ZXing: the encoder yields a BitMatrix of set and unset
 * modules, each module becomes one pixel in the foreground or background colour, and the pixel
 * array then fills an ARGB_8888 bitmap.
 */
package com.belvira.commonlib.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Utilities for barcode images.
 */
public class BarcodeUtil {
    private static final String TAG = BarcodeUtil.class.getName();

    private BarcodeUtil() {
    }

    /**
     * Draws the contents as a barcode of the given size and colours. Returns null when the contents
     * can't be encoded in that format.
     */
    public static Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int widthPx, int heightPx,
            int backgroundColor, int foregroundColor) {
        BitMatrix matrix;
        try {
            // Both exception types are logged and become a null return, so callers only have to
            // check for null.
            matrix = new MultiFormatWriter().encode(contents, format, widthPx, heightPx);
        } catch (WriterException e) {
            LogUtil.e(TAG, e);
            return null;
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e);
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major layout: pixel (x, y) sits at y * width + x, which matches setPixels with a
        // stride of width; the matrix size sets the bitmap size.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
