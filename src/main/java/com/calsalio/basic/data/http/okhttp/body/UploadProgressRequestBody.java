/*
 * Wraps another RequestBody so that writing it reports upload progress. writeTo sends the
 * delegate's bytes through a CountingSink, whose write adds up the bytes and calls the listener
 * with the running total and contentLength(). The delegate is given at construction or later
 * through setRequestBody, and it must be set before OkHttp calls contentType, contentLength or
 * writeTo.
 */
package com.calsalio.basic.data.http.okhttp.body;

import com.calsalio.basic.data.http.okhttp.listener.UploadProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Request body wrapper that reports upload progress to a listener.
 */
public class UploadProgressRequestBody extends RequestBody {

    protected RequestBody delegate;
    protected UploadProgressListener listener;
    protected CountingSink countingSink;

    public UploadProgressRequestBody(UploadProgressListener listener) {
        this.listener = listener;
    }

    public UploadProgressRequestBody(RequestBody delegate, UploadProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    public void setRequestBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        long contentLength = 0L;
        try {
            contentLength = delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 is OkHttp's value for an unknown length, and the listener then receives it as the
            // total on every progress call.
            contentLength = -1L;
        }
        return contentLength;

    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counter is made on each writeTo, so a body that is written again, for example on a
        // retry, counts from zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // The flush pushes the bytes still held in the buffer through CountingSink, so the last
        // progress call is made before writeTo returns.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // The total is counted only after the write to the real sink returns, so a failing
            // write is not reported as progress.
            bytesWritten += byteCount;
            // contentLength() asks the delegate again on every write rather than caching the
            // length.
            listener.onRequestProgress(bytesWritten, contentLength());
        }
    }
}
