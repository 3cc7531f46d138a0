package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Writes a response stream to a file.
 *
 * Can also download the response to a temp copy while downloading, then rename the temp file
 * to its corresponding destination upon completion. If the download is not either successful
 * or intentionally stopped, then the temp file is probably corrupted and should be deleted.
 *
 * This class makes no assumption about threading. It is left up to the calling classes/threads
 * of this class to invoke methods and wrap threads en block where necessary.
 */
@SuppressWarnings("unused")
public class JSAFileDownloader implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent> {

    //==================================================================================================================
    // CONSTANTS

    public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
    public static final String EVENT_DOWNLOAD_PROGRESS_UPDATE = "download_progress_update";
    public static final String EVENT_DOWNLOAD_ERROR = "download_error";
    public static final String EVENT_DOWNLOAD_STOPPED = "download_stopped";
    public static final String EVENT_DOWNLOAD_START = "download_start";

    private static final String HTTP_REQUEST_HEADER_CONNECTION = "Connection";
    private static final String HTTP_REQUEST_HEADER_RANGE = "Range";

    private static final int HTTP_RESPONSE_CODE_OK = 200;
    private static final int HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;

    private static final String HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";

    private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    //==================================================================================================================
    // FIELDS

    /** default connection timeout in milliseconds */
    private long mConnectionTimeout = 30000;

    /** default read timeout in milliseconds */
    private long mReadTimeout = 30000;

    /** granularity of the progress update increments */
    private double mEventProgressGranularity = 0.05;

    /** current state of the download stream */
    private State mCurrentState = State.NOT_STARTED;

    /** to stop download */
    private boolean mStop;

    /** set of permitted content types, default is all permitted */
    private String[] mPermittedContentTypes;

    /** if true, will first download the resource to temp file then rename upon completion */
    private boolean mUsePartFile;

    /** buffer size that data should be written to disk on each time*/
    private int mBufferSizeBytes = 1024;

    /** event listeners */
    private final JSACompositeEventListener<DownloadEvent> mEventListener = new JSACompositeEventListener<>();

    /**
     * Default Constructor.
     */
    public JSAFileDownloader() {
    }

    /**
     * Constructor.
     *
     * @param readTimeout timeout for reading the input stream, in milliseconds
     */
    public JSAFileDownloader(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Constructor.
     *
     * @param connectionTimeout timeout for creating a connection, in milliseconds
     * @param readTimeout timeout for reading the input stream, in milliseconds
     */
    public JSAFileDownloader(long connectionTimeout, long readTimeout) {
        mConnectionTimeout = connectionTimeout;
        mReadTimeout = readTimeout;
    }

    /**
     * Sets the timeout delay.
     *
     * @param timeoutDelay timeout delay in milliseconds
     */
    @Deprecated
    public void setTimeoutDelay(long timeoutDelay) {
        // This only changes the read timeout; the connection timeout is untouched.
        mReadTimeout = timeoutDelay;
    }

    /**
     * Sets the connection timeout.
     *
     * @param connectionTimeout timeout for creating a connection, in milliseconds
     */
    public void setConnectionTimeout(long connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    /**
     * Sets the read timeout delay.
     *
     * @param readTimeout timeout for reading the input stream, in milliseconds
     */
    public void setReadTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Sets the granularity of the event progress updates.
     *
     * @param progress the progress granularity of the events, as a fraction of the total
     */
    public void setEventProgressGranularity(double progress) {
        // The value is a fraction of the total. 0.05 sends roughly one progress event per 5
        // percent.
        mEventProgressGranularity = progress;
    }

    /**
     * Sets the permitted list of mime types for the content.
     *
     * @param types list of permitted types
     */
    public void setPermittedContentTypes(String[] types) {
        mPermittedContentTypes = types;
    }

    /**
     * Sets the buffer size for the number of bytes written to disk as each bulk of data
     * is downloaded.
     *
     * @param sizeBytes buffer size in bytes
     */
    public void setBufferSizeBytes(int sizeBytes) {
        mBufferSizeBytes = sizeBytes;
    }

    /**
     * Gets the current state of the download stream.
     *
     * @return the current state
     */
    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Sets the download to stop.
     */
    public void stop() {
        // This only sets a flag that download checks before each read, so the call returns
        // immediately.
        mStop = true;
    }

    /**
     * Indicate if the temporary file should be used during download.
     *
     * @param usePartFile should download to temp file and just renamed upon success
     */
    public void setUsePartFile(boolean usePartFile) {
        // This also decides which file a resumed download measures its starting offset from.
        mUsePartFile = usePartFile;
    }

    /**
     * Download the resource at the specified location and write to the specified destination file.
     *
     * @param urlStr the url of the resource
     * @param toFileStr the full path of the destination file
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    @Deprecated
    public boolean download(@NonNull String urlStr, @NonNull String toFileStr)
            throws IOException, InvalidContentTypeException {
        return download(urlStr, new File(toFileStr));
    }

    /**
     * Download the resource at the specified location and write to the specified destination file.
     *
     * @param urlStr the url of the resource
     * @param toFileStr the full path of the destination file
     * @param o will write http headers to stream if not null
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    @Deprecated
    public boolean download(@NonNull String urlStr, @NonNull String toFileStr, @Nullable OutputStream o)
            throws IOException, InvalidContentTypeException {
        return download(urlStr, new File(toFileStr), o);
    }

    /**
     * Download the resource at the specified location and writes headers to stream
     * and write to the specified destination file.
     *
     * @param urlStr string of the url path of where to distribute the resource from
     * @param toFileStr the full path of the destination file
     * @param o optional output stream to dump resource headers
     * @param headers headers for the URL
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    @Deprecated
    public boolean download(@NonNull String urlStr, @NonNull String toFileStr, @Nullable OutputStream o,
                            @Nullable List<Header> headers) throws IOException, InvalidContentTypeException {
        return download(urlStr, new File(toFileStr), o, headers);
    }

    /**
     * Download the resource at the specified location and write to the specified destination file.
     *
     * @param urlStr string of the url path of where to distribute the resource from
     * @param toFile the destination output file
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    public boolean download(@NonNull String urlStr, @NonNull File toFile)
            throws IOException, InvalidContentTypeException {
        return download(urlStr, toFile, null);
    }

    /**
     * Download the resource at the specified location and writes headers to stream
     * and write to the specified destination file.
     *
     * @param urlStr string of the url path of where to distribute the resource from
     * @param toFile the destination output file
     * @param o optional output stream to dump resource headers
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    public boolean download(@NonNull String urlStr, @NonNull File toFile, @Nullable OutputStream o)
            throws IOException, InvalidContentTypeException {
        return download(urlStr, toFile, o, null);
    }

    /**
     * Download the resource at the specified location and writes headers to stream
     * and write to the specified destination file.
     *
     * @param urlStr string of the url path of where to distribute the resource from
     * @param toFile the destination output file
     * @param o optional output stream to dump resource headers
     * @param headers client headers
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    @SuppressLint("NewApi")
    public boolean download(@NonNull String urlStr, @NonNull File toFile, @Nullable OutputStream o,
                            @Nullable List<Header> headers) throws IOException, InvalidContentTypeException {
        return download(urlStr, toFile, o, headers, false);
    }

    /**
     * Download the resource at the specified location and writes headers to stream
     * and write to the specified destination file.
     *
     * @param urlStr string of the url path of where to distribute the resource from
     * @param toFile the destination output file
     * @param o optional output stream to dump resource headers
     * @param headers client headers
     * @param resume should resume from existing part file data
     * @return true if the download was successful; false if not
     * @throws IOException if an IO exception occurred
     * @throws InvalidContentTypeException if content is not of the desired type and the returned
     * value was not null; see {@link #setPermittedContentTypes(String[])}
     */
    @SuppressLint("NewApi")
    public boolean download(@NonNull String urlStr, @NonNull File toFile, @Nullable OutputStream o,
                            @Nullable List<Header> headers, boolean resume)
            throws IOException, InvalidContentTypeException {
        // The NonNull annotations are not enforced at runtime, so null is checked explicitly.
        if (urlStr == null || toFile == null) {
            throw new IllegalArgumentException("url and to properties must be non-null: " + urlStr + ", " + toFile);
        }
        // The state is reset to STARTED and the stop flag cleared on every call, whatever the
        // outcome of an earlier download.
        mCurrentState = State.STARTED;
        mStop = false;

        boolean success = false;
        InputStream i = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            // The timeouts are stored as long but truncated to int for the HTTP parameters.
            HttpConnectionParams.setConnectionTimeout(params, (int)mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(params, (int)mReadTimeout);
            HttpClient client = new DefaultHttpClient(params);

            // if using .part file, create a part file to download resource to
            File destinationFile = mUsePartFile ? generateTempFile(toFile) : toFile;

            // if we are resuming, fill range http request header
            long fromBytes = 0;

            // With a part file, the resume offset is the length of the .part file, not of the
            // final destination.
            if (resume && destinationFile.exists()) {
                fromBytes = destinationFile.length();
            }

            // open the connection with the specified request properties and connect
            HttpResponse httpResponse = initialiseConnection(client, urlStr, headers, fromBytes);

            // read the response code and if not either OK or 206 Partial Content, stop
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Any other status throws HttpResponseException, which is an IOException and is
            // rethrown unchanged.
            boolean responseOk = responseCode == HTTP_RESPONSE_CODE_OK;
            boolean responsePartialContent = responseCode == HTTP_RESPONSE_CODE_PARTIAL_CONTENT;
            if (!responseOk && !responsePartialContent) {
                throw new HttpResponseException(responseCode, "invalid response");
            }

            {
                // verify that the content is of the desired format, if this is set at all
                Header contentTypeHeader = httpResponse.getEntity().getContentType();
                String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
                // A missing Content-Type is only rejected when a permitted list is set.
                if (mPermittedContentTypes != null) {
                    if (contentType == null || !contentTypePermitted(contentType)) {
                        throw new InvalidContentTypeException(contentType);
                    }
                }

                // write the response headers to the stream
                if (o != null) {
                    appendResponseHeadersToOutputStream(httpResponse, o);
                }

                // parse the content range header if it exists, this indicates the total length of the payload
                Header contentRangeHeader = httpResponse.getFirstHeader(HTTP_RESPONSE_HEADER_CONTENT_RANGE);
                // A malformed header makes parse throw IllegalArgumentException, which the catch
                // block below wraps in an IOException.
                ContentRangeResponse contentRange = contentRangeHeader == null
                        ? null : ContentRangeResponse.parse(contentRangeHeader.getValue());
                // A 206 reply is only usable with a parseable Content-Range, because that header
                // gives the offset the body starts at.
                if (responsePartialContent && contentRange == null) {
                    throw new IllegalStateException("range invalid");
                }

                // determine the total size of the payload, -1 when the server does not give it
                long totalSizeBytes = contentRange != null
                        ? contentRange.mLengthBytes
                        : httpResponse.getEntity().getContentLength();
                if (totalSizeBytes >= 0 && fromBytes > totalSizeBytes) {
                    throw new IllegalStateException("destination file length: ");
                }

                // the specific range start index of the content, use this as the starting offset of each read
                int from = contentRange == null ? 0 : contentRange.mFromBytes;

                // initialise input stream for reading from
                i = httpResponse.getEntity().getContent();

                // The start event reports progress 0 even when resuming from a non-zero offset.
                mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_START, 0));

                // read from the input stream, and write to the destination file and the any optional output stream
                int n;     // number of bytes read
                // The buffer size is read once per download, so changing it mid-download has no
                // effect until the next call.
                byte[] buf = new byte[mBufferSizeBytes];
                double eventProgressThreshold = mEventProgressGranularity;

                // The stop flag is only checked between reads, so a blocked read finishes or times
                // out first.
                while (!mStop) {
                    n = i.read(buf);
                    // The stream must end exactly at the total size, when that is known. Ending
                    // earlier is reported as FileNotFoundException, which the catch block below
                    // rethrows unchanged as an IOException.
                    if (n == -1 && totalSizeBytes >= 0 && from != totalSizeBytes) {
                        throw new FileNotFoundException("input stream incomplete");
                    }

                    if (n == -1) {
                        // no more to read
                        break;
                    }

                    // The file is reopened for each chunk. A false result means the offset is past
                    // the current file length, and writing there would leave a gap.
                    if (!writeBytesToDisk(destinationFile, buf, from, n)) {
                        throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
                    }

                    // write bytes to the destination output the same way
                    if (o != null) {
                        // The stream receives the response headers first, then the body bytes in
                        // the same order as the file.
                        o.write(buf, 0, n);
                        o.flush();
                    }

                    from += n;

                    // This gives the fraction of the total payload, including bytes already on
                    // disk before a resume.
                    double progress = from / (double)totalSizeBytes;
                    if (progress >= eventProgressThreshold) {
                        mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_PROGRESS_UPDATE, progress));
                        // The next threshold is the next multiple of the granularity above the
                        // current progress, so one large read yields a single event. Example:
                        // granularity 0.05 and progress 0.12 give 0.05 * ((int)2.4 + 1) = 0.15.
                        eventProgressThreshold = mEventProgressGranularity *
                                ((int)(progress / mEventProgressGranularity) + 1);
                    }
                }

                if (!mStop) {
                    // The rename only happens with a part file. If it fails, an error event is
                    // sent and the method returns false without throwing.
                    if (!mUsePartFile || destinationFile == null || destinationFile.renameTo(toFile)) {
                        mCurrentState = State.FINISHED;
                        mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_COMPLETE, 1));
                        success = true;
                    } else {
                        mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
                    }
                } else {
                    // The partly written file is kept, so a later call with resume set can
                    // continue from its length.
                    mCurrentState = State.STOPPED_ON_REQUEST;
                    // The stopped event carries the fraction written so far, such as 0.4 for 400
                    // of 1000 bytes.
                    mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_STOPPED, from / (double) totalSizeBytes));
                }
            }
        } catch (Exception e) {
            // Every failure sends an error event before it is rethrown. Listeners see it even when
            // the caller handles the exception.
            mCurrentState = State.STOPPED_ON_EXCEPTION;
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));

            if (e instanceof InvalidContentTypeException) {
                throw (InvalidContentTypeException)e;
            } else if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                // The IOException(Throwable) constructor needs API level 9, which is why this
                // method carries SuppressLint("NewApi"); older platforms only get the message
                // text.
                throw Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? new IOException(e) : new IOException(e.getMessage());
            }
        } finally {
            // close the IO streams (input stream and optional output stream)
            try {
                // The caller's output stream is always flushed and closed here, on success, stop
                // or failure, so it cannot be reused after this call.
                if (i != null) { i.close(); }
            } catch (Exception e) { JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class); }
            try {
                if (o != null) { o.flush(); }
            } catch (Exception e) { JSALogUtil.e("error flushing output stream", e, JSAFileDownloader.class); }
            try {
                if (o != null) { o.close(); }
            } catch (Exception e) { JSALogUtil.e("error closing output stream", e, JSAFileDownloader.class); }
        }

        return success;
    }

    /**
     * Opens the connection to the URL described by the url string.
     *
     * @param url the url string specifying the location to connect to
     * @return an HTTP connection
     * @throws MalformedURLException if the url string is invalid
     * @throws IOException if there is an IO exception
     */
    protected HttpURLConnection openConnection(String url) throws MalformedURLException, IOException {
        // This only opens the connection object; no request is sent until it is connected.
        return (HttpURLConnection)(new URL(url)).openConnection();
    }

    /**
     * Append server response headers to the output stream.
     *
     * @param response the http response
     * @param os the stream to write the headers to
     * @throws IOException if there is an IO exception
     */
    private void appendResponseHeadersToOutputStream(HttpResponse response, OutputStream os)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        int responseCode = response.getStatusLine().getStatusCode();
        String responseMessage = response.getStatusLine().getReasonPhrase();

        // The status line always reads HTTP/1.1 whatever protocol the server used, followed by one
        // "Name: value" line per header and a blank line.
        sb.append("HTTP/"+"1.1").append(" "+Integer.toString(responseCode)+" ").append(responseMessage+"\n");
        for (Header header : response.getAllHeaders()) {
            sb.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }
        sb.append("\n");
        // This uses the platform default charset.
        byte[] b = sb.toString().getBytes();
        os.write(b, 0, b.length);
    }

    /**
     * Defines the temp file for the given destination file.
     *
     * @param filePath full path to the destination (does not have to exist)
     * @return temp file
     */
    public File generateTempFile(File filePath) {
        return new File(generateTempFileName(filePath.getAbsolutePath()));
    }

    /**
     * Gets the temp file name to be used during a part file download based on the corresponding
     * destination file.
     *
     * @param destinationFile the full path of the destination file
     * @return the temp filename for the part file
     * @deprecated use {@link #generateTempFile(File)} instead
     */
    @Deprecated
    protected String generateTempFileName(String destinationFile) {
        // Example: "/sdcard/a.zip" becomes "/sdcard/a.zip.part".
        return destinationFile + ".part";
    }

    /**
     * Indicates if the content type is permitted.
     */
    private boolean contentTypePermitted(String contentType) {
        if (mPermittedContentTypes == null) {
            return true;
        }

        for (String type : mPermittedContentTypes) {
            // This is a substring match. "image" permits "image/png", and "text/html" permits
            // "text/html; charset=utf-8".
            if (contentType.contains(type)) {
                return true;
            }
        }

        return false;
    }

    //==================================================================================================================
    // HANDLING LISTENERS

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<DownloadEvent> listener) {
        return mEventListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener) {
        return mEventListener.registerListener(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener, boolean singleUse) {
        return mEventListener.registerListener(listener, singleUse);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<DownloadEvent> listener) {
        return mEventListener.unregisterListener(listener);
    }

    //================================================================================================
    // UTILITY METHODS

    protected HttpResponse initialiseConnection(@NonNull HttpClient client, @NonNull String url,
                                             @Nullable List<Header> headers, long fromBytes)
            throws ClientProtocolException, IOException {
        // get request
        HttpGet get = new HttpGet(url);

        // client headers
        if (headers != null) {
            for (Header header : headers) {
                get.addHeader(header);
            }
        }

        // add range header
        if (fromBytes != 0) {
            // This is an open-ended range. From 400 it requests "bytes=400-", meaning byte 400 to
            // the end.
            get.addHeader(HTTP_REQUEST_HEADER_RANGE, "bytes=" + fromBytes + "-");
        }

        // ask the server to close the connection after the request
        get.addHeader(HTTP_REQUEST_HEADER_CONNECTION, "close");

        // initialise request
        return client.execute(get);
    }

    /**
     * Write the array of bytes to the output file. Bytes can be written non-sequentially in random file.
     *
     * @param file the destination output file
     * @param b the array of bytes to write
     * @param offset the offset in the file at which to begin writing
     * @param length the number of bytes to write the file
     * @return true if successful; false if not
     */
    private static boolean writeBytesToDisk(File file, byte[] b, int offset, int length) throws IOException {
        if (b == null) throw new IllegalArgumentException("bytes invalid");
        if (offset < 0) throw new IllegalArgumentException("invalid offset: " + offset);
        if (length < 0) throw new IllegalArgumentException("invalid count: " + length);

        // if the offset is non-zero but the file does not exist, then we have not
        // written anything to the file yet and therefore we cannot write to file
        // at that non-zero offset because it would corrupt the file
        if (!file.exists() && offset != 0) {
            return false;
        // at this point we can guarantee that the file already exists, therefore
        // if the offset is greater than the length of the file, then there must
        // be data missing between the file's length and the offset, which will
        // corrupt the file if written
        } else if (offset > file.length()) {
            return false;
        }

        // note the specified file will be created if it does not already exist
        RandomAccessFile rand = new RandomAccessFile(file, "rw");

        try {
            // Seeking to the file's current length appends. A smaller offset overwrites bytes that
            // were already written; offset 0 starts the file afresh, so no old bytes stay behind.
            if (offset == 0) {
                rand.setLength(0);
            }
            rand.seek(offset);
            rand.write(b, 0, length);
        } finally {
            rand.close();
        }

        return true;
    }

    //==================================================================================================================
    // INNER CLASSES

    /**
     * Helper class for describing the HTTP response header Content-Range.
     */
    public static class ContentRangeResponse {

        /**
         * All three values are ints, so a range or length above Integer.MAX_VALUE fails in parse
         * with NumberFormatException.
         */
        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;

        public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
            mFromBytes = fromBytes;
            mToBytes = toBytes;
            mLengthBytes = lengthBytes;
        }

        /**
         * Parses the string value of the required 'Content-Range' http response
         * header, advertised by servers that support byte range request, and
         * convert it into a ContentRangeResponse object model.
         *
         * @param value string value of 'Content-Range' http response header
         * @return corresponding ContentRangeResponse object model
         * @throws IllegalArgumentException if the string does not match the expected format
         */
        public static ContentRangeResponse parse(String value) {
            Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(value);

            if (matcher.matches()) {
                int fromBytes = Integer.parseInt(matcher.group(1));
                int toBytes = Integer.parseInt(matcher.group(2));
                int lengthBytes = Integer.parseInt(matcher.group(3));

                return new ContentRangeResponse(fromBytes, toBytes, lengthBytes);
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Exception thrown when the content type of the response is not permitted.
     */
    public final static class InvalidContentTypeException extends Exception {

        /**
         * This keeps the serialized form stable across recompiles.
         */
        private static final long serialVersionUID = 696814324888478685L;

        private String mContentType;

        private InvalidContentTypeException(String contentType, String message) {
            super(message);
            mContentType = contentType;
        }

        private InvalidContentTypeException(String contentType) {
            super("invalid content type: " + contentType);
            mContentType = contentType;
        }

        public String getContentType() {
            return mContentType;
        }
    }

    /**
     * Download event
     */
    public final static class DownloadEvent extends JSAEvent {

        private String mType;
        private double mProgress;

        /**
         * Events built without a progress value report 0.0.
         */
        private DownloadEvent(String type, double progress) {
            mType = type;
            mProgress = progress;
        }

        private DownloadEvent(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        public double getProgress() {
            return mProgress;
        }
    }

    /**
     * State of the download stream
     */
    public enum State {

        /** downloader has not yet started */
        NOT_STARTED,

        /** downloader has started */
        STARTED,

        /** downloader has finished successfully */
        FINISHED,

        /** downloading stopped on request */
        STOPPED_ON_REQUEST,

        /** downloading stopped on exception */
        STOPPED_ON_EXCEPTION,
    }
}
