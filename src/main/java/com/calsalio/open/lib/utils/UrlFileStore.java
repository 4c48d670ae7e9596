/*
 * Stores a single URL as a text file in a fixed directory on external storage and offers a few
 * small file helpers. The static initializer creates that directory when storage is mounted,
 * before readUrl or writeUrl first use the path. Read and write errors are printed and swallowed:
 * readUrl then returns an empty string, and a failed write leaves nothing behind.
 */
package com.calsalio.open.lib.utils;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UrlFileStore {
    /**
     * Built from the external storage root when the class loads; it is not final, so reassigning
     * it redirects later reads and writes.
     */
    public static String baseDir = Environment.getExternalStorageDirectory().getPath() + "/HeT/open/url/";
    public static final String urlFileName = "url.txt";

    static {
        ensureDirectory(baseDir);
    }

    public static String readUrl() {
        String url = "";

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(baseDir + urlFileName);
            // Sizes the buffer from available() and relies on one read call to fill it.
            int lenght = fis.available();
            byte[] buffer = new byte[lenght];
            fis.read(buffer);
            // Decodes with the platform default charset, matching getBytes in writeUrl.
            url = new String(buffer);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return url;
    }

    public static void writeUrl(String url) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(baseDir + urlFileName);
            // Opening the stream truncates any earlier file, so the URL is replaced, not appended.
            fos.write(url.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Takes a full path, not a name under baseDir, and overwrites any existing file.
     */
    public static void writeFile(String fileName, String str) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(str.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    public static boolean fileExists(String file) {
        try {
            if (new File(file).exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true only when storage is mounted and the directory was missing, so mkdirs was
     * attempted; the result of mkdirs is not checked. An existing directory or unmounted storage
     * gives false.
     */
    public static boolean ensureDirectory(String dir) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the array in a ByteArrayInputStream; if construction throws, the exception is printed
     * and null is returned.
     */
    public static InputStream toInputStream(byte[] data) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }
}
