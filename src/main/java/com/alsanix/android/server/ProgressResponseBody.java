package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * A response body that reports to a listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    private final long mInitialByte;
    private BufferedSource mBufferedSource;

    /**
     * @param responseBody     the body to read
     * @param progressListener the listener told of every read
     * @param initialByte      the number of bytes of the file already held before this response
     */
    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, long initialByte) {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
        mInitialByte = initialByte;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // One source for the body's life, so what it has buffered is never lost
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(progressSource(mResponseBody.source()));
        }
        return mBufferedSource;
    }

    // Wraps the source to tell the listener the bytes read so far on every read
    private Source progressSource(Source source) {
        return new ForwardingSource(source) {
            private long mTotalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // -1 means the body is exhausted
                mTotalBytesRead += bytesRead != -1 ? bytesRead : 0;
                mProgressListener.update(mTotalBytesRead, mResponseBody.contentLength() + mInitialByte, mInitialByte, bytesRead == -1);
                return bytesRead;
            }
        };
    }

    /**
     * Told of the progress of reading a response body.
     */
    public interface ProgressListener {

        /**
         * @param bytesRead     the bytes of this body read so far
         * @param contentLength the length of this body plus the initial byte
         * @param initialByte   the number of bytes of the file already held before this response
         * @param done          whether the body has been read to its end
         */
        void update(long bytesRead, long contentLength, long initialByte, boolean done);
    }
}
