package com.calvitia.positioning.core.map_download;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import java.io.IOException;

// wrap the existing response body in a custom implementation
final class ProgressResponseBody extends ResponseBody {

    ResponseBody responseBody;
    ProgressListener progressListener;
    /**
     * Built once on first use, so repeated source() calls share one stream and one running byte
     * count.
     */
    private BufferedSource bufferedSource;

    @Override
    public final MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public final long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public final BufferedSource source() {
        if (bufferedSource == null) {
            // wrap the original response's source in our own ForwardingSource implementation
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {

                long totalBytesRead = 0L;

                @Override
                public final long read(Buffer sink, long byteCount) throws IOException {
                    // read from the original source
                    long bytesRead = super.read(sink, byteCount);
                    // anytime the read is called, we increment the totalBytesRead
                    totalBytesRead += bytesRead == -1 ? 0 : bytesRead;
                    // update our progress listener with new totalBytesRead, total contentLength, and isDone (when the source is exhausted)
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }

    // we need a progress listener in order to publish and update the progress
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

}
