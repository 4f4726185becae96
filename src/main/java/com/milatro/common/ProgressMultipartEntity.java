/*
 * Counts the bytes a multipart body writes by wrapping the output stream given to writeTo. The
 * running total goes to UploadProgressListener.transferred after each write.
 */
package com.milatro.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** A MultipartEntity that reports the running count of bytes written to its listener. */
public class ProgressMultipartEntity extends MultipartEntity {

    private final UploadProgressListener listener;

    public ProgressMultipartEntity(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // The count is new for each writeTo call, so a second write of the entity starts again
            // from zero.
            private long written;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++written);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The whole slice is passed straight through. FilterOutputStream's default would
                // split it into single-byte writes and report progress once per byte.
                out.write(b, off, len);
                written += len;
                listener.transferred(written);
            }
        });
    }
}
