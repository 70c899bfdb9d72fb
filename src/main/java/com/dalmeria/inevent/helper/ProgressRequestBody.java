package com.dalmeria.inevent.helper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;

/**
 * A file body that posts UploadProgressEvent on the default bus, with the percentage sent so far,
 * each time that percentage grows while the body is written.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 4096;

    private final MediaType contentType;
    private final File file;

    private ProgressRequestBody(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    public static RequestBody create(MediaType contentType, File file) {
        return new ProgressRequestBody(contentType, file);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long sent = 0;
        int lastProgress = -1;
        Source source = Okio.source(file);
        try {
            Buffer buffer = new Buffer();
            long read;
            while ((read = source.read(buffer, SEGMENT_SIZE)) != -1) {
                sink.write(buffer, read);
                sent += read;
                int progress = total > 0 ? (int) (sent * 100 / total) : 100;
                if (progress > lastProgress) {
                    lastProgress = progress;
                    EventBus.getDefault().post(new UploadProgressEvent(progress));
                }
            }
        } finally {
            source.close();
        }
    }

    public static class UploadProgressEvent {
        public int progress;

        public UploadProgressEvent(int progress) {
            this.progress = progress;
        }
    }
}
