/*
 * Loads images through the Fresco pipeline, shrinks them for sharing, and offers static helpers
 * for bitmap bytes, saving to external storage and reading a single ActiveAndroid row. loadImage
 * hands off to loadCompressedImage. Its postprocessor scales the decoded bitmap until its JPEG
 * encoding fits in 32768 bytes, draws it onto white and passes it to the ImageCallback. Pipeline
 * failures reach the same callback. The singleton keeps the Context from the first getInstance
 * call and uses it for the white color and for the pipeline fetch.
 */
package com.calsalio.share.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calsalio.share.callback.ImageCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片加载工具类
 */
public class ImageUtils {

    private Context context;
    private static ImageUtils instance;

    public ImageUtils(Context context){
        this.context = context;
    }
    /**
     * Not synchronized; the first caller's context is kept and contexts passed on later calls are
     * ignored.
     */
    public static ImageUtils getInstance(Context context){
        if(instance == null){
            instance = new ImageUtils(context);
        }
        return instance;
    }

    /**
     * Encodes as PNG. When recycle is true the bitmap is recycled after encoding, so the caller
     * must not draw or reuse it afterwards.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if(recycle)
            bitmap.recycle();
        byte[] result = baos.toByteArray();
        try{
            baos.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes JPEG at quality 100 to the fixed name share_local.jpg in dirPath, so each call
     * overwrites the previous image. Returns that path, or null when external storage is not
     * mounted, the file cannot be created or opened, or flush/close fails.
     */
    public static String saveBitmapToFile(String dirPath, Bitmap targetBitmap){

        if(!isExternalStorageMounted()){
            return null;
        }

        String result = null;
        ensureDirectory(dirPath);
        final String filePath = dirPath + File.separator + "share_local.jpg";
        File file = createFile(filePath);
        if(file != null){
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                result = filePath;
            } catch (FileNotFoundException e) {
                // 文件无法打开时返回null
            }finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e1) {
                        // 关闭失败时不返回路径
                        return null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The result of mkdirs is ignored; if the directory cannot be made, createFile or the stream
     * open fails later and saveBitmapToFile returns null.
     */
    public static void ensureDirectory(String dirPath){

        File dirFile = new File(dirPath);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }

    /**
     * Returns the File whether it already existed or was just created; null only when
     * createNewFile throws, for example when the parent directory is missing.
     */
    public static File createFile(String filePath){
        File file = new File(filePath);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                file = null;
            }
        }
        return file;
    }

    public static boolean isExternalStorageMounted(){
        // Matches only the read-write mounted state; a read-only mount makes saveBitmapToFile
        // return null.
        return  Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * 加载图片
     * @param url 图片url
     * @param callback 回调
     */
    public void loadImage(String url, ImageCallback callback){
        loadCompressedImage(url, callback);
    }

    /**
     * 先根据图片url加载图片，再把加载到的图片压缩至32KB以内
     * @param url
     * @param callback
     */
    private void loadCompressedImage(String url, final ImageCallback callback){

        // The real work is in the two-argument process override; the other overrides only defer to
        // the base class.
        BasePostprocessor processor = new BasePostprocessor() {
            @Override
            public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
                super.process(destBitmap, sourceBitmap);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                if (sourceBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    long length = baos.toByteArray().length;
                    // Encoded size grows roughly with pixel count, the square of the side, so each
                    // side is scaled by the square root of the target ratio. Example: a
                    // 131072-byte encoding gives sqrt(32768/131072) = 0.5, halving width and
                    // height. An image already under 32768 bytes gets a scale above 1 and is
                    // enlarged.
                    float scale = (float) Math.sqrt((float) 32768/length);

                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    Bitmap result = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                            sourceBitmap.getHeight(), matrix, true);
                    //compress again
                    baos.reset();
                    result.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    // The square-root estimate can miss, so each pass shrinks both sides by a
                    // further 10% (about 19% fewer pixels) and re-encodes until the size is at
                    // most 32768 bytes.
                    while(baos.toByteArray().length > 32768){
                        System.out.println(baos.toByteArray().length);
                        matrix.setScale(0.9f, 0.9f);
                        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
                                result.getHeight(), matrix, true);
                        baos.reset();
                        result.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    }
                    // JPEG has no alpha, so the scaled bitmap is drawn onto an opaque white
                    // backdrop before it reaches the callback.
                    Bitmap targetBitmap = flattenOnWhite(context,result);
                    callback.onImageLoaded(targetBitmap,null);

                }else{
                    callback.onImageLoadFailed();
                }
                // The pipeline's own result is built from the unscaled source; only the callback
                // receives the shrunken copy.
                return super.process(sourceBitmap, bitmapFactory);
            }

            @Override
            public void process(Bitmap bitmap) {
                super.process(bitmap);
            }
        };

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .setPostprocessor(processor)
                .build();
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(request, context);
        // The subscriber only closes the data source; the image itself is delivered from the
        // postprocessor, not from onNewResultImpl. CallerThreadExecutor runs these callbacks on
        // whichever thread delivers the result.
        source.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (dataSource.isFinished()) {
                    dataSource.close();
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                callback.onImageLoadFailed();
                dataSource.close();
            }
        }, CallerThreadExecutor.getInstance());
    }


    /**
     * 按指定的表查找模型
     * @param tableCls 表class
     * @param <T> 查找到的模型
     */
    public static <T extends Model> T findModel(Class<T> tableCls){

        T model = new Select()
                .from(tableCls)
                .executeSingle();
        if(model == null)
            throw new NullPointerException("cannot find the model in DB!");

        return model;
    }

    /**
     * 图片在白色背景上拼合一层
     * @param bitmap 要拼合的bitmap
     * @return 拼合后的bitmap
     */
    public static Bitmap flattenOnWhite(Context context,Bitmap bitmap){

        // Uses a new ARGB_8888 bitmap of the same size; painting white first and then the source
        // at the origin leaves white wherever the source is transparent.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(context.getResources().getColor(android.R.color.white));
        canvas.drawBitmap(bitmap, 0, 0, new Paint());
        return result;

    }

}
