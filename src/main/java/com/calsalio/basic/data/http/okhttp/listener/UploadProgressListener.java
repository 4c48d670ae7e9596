package com.calsalio.basic.data.http.okhttp.listener;

/**
 * Progress of a request body being written.
 */
public interface UploadProgressListener {

    void onRequestProgress(long bytesWritten, long contentLength);
}
