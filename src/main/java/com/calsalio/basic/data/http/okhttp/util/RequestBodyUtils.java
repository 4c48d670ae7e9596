package com.calsalio.basic.data.http.okhttp.util;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ac;
import okhttp3.internal.c_2;
import okhttp3.x;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RequestBodyUtils {
    public static final x MEDIA_TYPE_MARKDOWN
            = x.b("text/x-markdown; charset=utf-8");

    /**
     * writeTo reads inputStream to its end, so the body can be written only once per stream.
     */
    public static ac create(final x mediaType, final InputStream inputStream) {
        return new ac() {
            @Override
            public x contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                try {
                    // available() estimates the bytes readable without blocking and is not always
                    // the full length. An IOException reports 0.
                    return inputStream.available();
                } catch (IOException e) {
                    return 0;
                }
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    // source is passed here even when writeAll throws, and it is still null if
                    // Okio.source throws.
                    c_2.a(source);
                }
            }
        };
    }

}
