/*
 * Converts an object to text by Java serialisation followed by Android Base64 with NO_WRAP, so the
 * text has no line breaks. strBase64Obj reverses this with the same flag. Either direction returns
 * null after printing the stack trace when it fails.
 */
package com.calsalio.basic.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialisable objects as Base64 text, for the preferences.
 */
public class Base64 {

    public static String objBase64Str(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object must be Serializable; otherwise writeObject throws
            // NotSerializableException, which is an IOException, and the method returns null.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffered bytes into the array; reading toByteArray
            // first could give truncated data.
            out.close();
            return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The object, or null for null text or text that does not hold one.
     */
    public static Object strBase64Obj(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Bad Base64 makes decode throw IllegalArgumentException, caught below.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(android.util.Base64.decode(text, android.util.Base64.NO_WRAP)));
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
