/*
 * Checks two image helpers against real bitmaps under native graphics. Loading a large image
 * through Fresco must hand back a bitmap that compresses to at most 32 KB of JPEG and has its
 * transparency turned to white. Saving a thumbnail must write share_local.jpg only while external
 * storage reports mounted.
 */
package com.calsalio.share;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.calsalio.share.callback.ImageCallback;
import com.calsalio.share.helper.ImageUtils;
import com.calsalio.stubs.host.ShadowFrescoBitmaps;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sina.weibo.sdk.api.BaseMediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The image helpers that shares use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFrescoBitmaps.class, instrumentedPackages = "com.facebook.imagepipeline.nativecode")
public class ImageUtilsTest {

    @Test
    public void aLoadedImageIsShrunkUnder32KbAndFlattenedOnWhite() throws Exception {
        ShareTestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // Fresco is shut down first so it can be initialized again with BUFFER_MEMORY chunks for
        // this test, whatever an earlier test set up.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // transparent on the left, noise on the right: its JPEG is far above 32 KB
        Bitmap source = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same file size, on each run.
        Random random = new Random(1);
        // Only columns 300 to 599 get opaque noise; the left half keeps the zeroed, fully
        // transparent pixels of a new ARGB_8888 bitmap.
        for (int x = 300; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                source.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        File file = new File(app.getCacheDir(), "device.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Bitmap[] loaded = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        ImageUtils.getInstance(app).loadImage("file://" + file.getAbsolutePath(), new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                loaded[0] = bitmap;
                done.countDown();
            }

            @Override
            public void onImageLoadFailed() {
                // A failure also releases the latch and leaves loaded[0] null, so the test fails
                // at the compress call instead of waiting out the full time.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        loaded[0].compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // 32768 bytes is 32 KB, measured at JPEG quality 85; the 600-pixel source was far above
        // it, so the helper must have scaled down, as the width check confirms.
        assertTrue(jpeg.size() <= 32768);
        assertTrue(loaded[0].getWidth() < 600);
        // Pixel (0, 0) lies in the transparent half, so white there means transparent areas were
        // painted onto white.
        assertEquals(Color.WHITE, loaded[0].getPixel(0, 0));
    }

    @Test
    public void theThumbnailFileIsWrittenOnlyToMountedStorage() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share");
        Bitmap thumb = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // With storage mounted the file goes to share_local.jpg in the given directory and is not
        // empty; with it removed, nothing is written and null comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = ImageUtils.saveBitmapToFile(dir.getPath(), thumb);
        assertEquals(new File(dir, "share_local.jpg").getPath(), path);
        assertTrue(new File(path).length() > 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(ImageUtils.saveBitmapToFile(dir.getPath(), thumb));
    }
}
