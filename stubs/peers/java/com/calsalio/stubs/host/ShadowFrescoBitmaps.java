package com.calsalio.stubs.host;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the pixel copy of Fresco's native image library under Robolectric, which runs on the
 * JVM without it: a postprocessor's copy of the decoded image is made with Bitmap calls.
 */
@Implements(Bitmaps.class)
public class ShadowFrescoBitmaps {

    @Implementation
    protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows) {
        int width = Math.min(dest.getWidth(), src.getWidth());
        int[] pixels = new int[width * rows];
        src.getPixels(pixels, 0, width, 0, 0, width, rows);
        dest.setPixels(pixels, 0, width, 0, 0, width, rows);
    }
}
