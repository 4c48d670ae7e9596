/*
 * Wraps an InputStream as an OkHttp RequestBody that streams it to the sink on write and then
 * closes it. A length is reported only for byte-array and file streams; every other stream reports
 * -1, meaning unknown.
 */
package com.calsalio.basic.data.http.okhttp.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RequestBodyUtils {
    public static final MediaType MEDIA_TYPE_MARKDOWN
            = MediaType.parse("text/x-markdown; charset=utf-8");

    public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // Only in-memory and file streams give their remaining length through available();
                // any other stream's length is unknown (-1).
                if (!(inputStream instanceof ByteArrayInputStream || inputStream instanceof FileInputStream)) {
                    return -1;
                }
                try {
                    // available() is the count still unread, e.g. a 10-byte ByteArrayInputStream
                    // with 4 bytes already read reports 6.
                    return inputStream.available();
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // The first write reads the stream to its end and closes it, so this body can
                    // only be written once.
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

}
