/*
 * Keeps the latest byte count in a volatile field, so another thread can poll it during the
 * upload. transferred only stores the value; it calls neither the task nor the listener.
 */
package com.milatro.common;

import com.milatro.listener.StatusListener;

/**
 * Receives the bytes a ProgressMultipartEntity has written so far for one FileUploadTask; the
 * total is the task's contentLength.
 */
public class UploadProgressListener {

    public final FileUploadTask task;
    public final StatusListener listener;
    public volatile long transferred;

    public UploadProgressListener(FileUploadTask task, StatusListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public void transferred(long bytes) {
        transferred = bytes;
    }
}
