package com.dalmeria.inevent.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and tells the listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        /**
         * progress is the percentage read, or 0 while the length is unknown.
         */
        void update(long bytesRead, long contentLength, int progress, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private long bytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    boolean done = read == -1;
                    if (!done)
                        bytesRead += read;
                    long length = contentLength();
                    int progress = done ? 100 : length > 0 ? (int) (bytesRead * 100 / length) : 0;
                    listener.update(bytesRead, length, progress, done);
                    return read;
                }
            });
        }
        return bufferedSource;
    }
}
