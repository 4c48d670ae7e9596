package com.calsalio.basic.data.http.okhttp.listener;

/**
 * Progress of a response body being read; done is true once the body has ended.
 */
public interface DownloadProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
