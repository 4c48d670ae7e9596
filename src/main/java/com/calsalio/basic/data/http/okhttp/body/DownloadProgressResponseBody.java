/*
 * Wraps a response body so that every read from its source reports progress to a
 * DownloadProgressListener: the bytes read so far, the total length, and whether the end was
 * reached. Content type and length pass through unchanged from the wrapped body.
 */
package com.calsalio.basic.data.http.okhttp.body;

import com.calsalio.basic.data.http.okhttp.listener.DownloadProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Response body wrapper that reports download progress to a listener as the body is read.
 */
public class DownloadProgressResponseBody extends ResponseBody {

    private final ResponseBody delegate;
    private final DownloadProgressListener listener;
    private BufferedSource source;

    public DownloadProgressResponseBody(ResponseBody delegate, DownloadProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is built once and cached, so bytesRead counts across the whole body rather
        // than restarting from zero on a second call.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(delegate.source()) {
                private long bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A read of -1 marks the end and adds nothing. For example, three reads of
                    // 8192 then -1 report 8192, 16384, 24576, then 24576 with done true.
                    bytesRead += read == -1 ? 0 : read;
                    listener.update(bytesRead, delegate.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
