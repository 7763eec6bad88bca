/*
 * In the background, the /7.html URL is derived from urls[0], at most 16 KiB is fetched with
 * 5-second connect and read timeouts, and tags are stripped before StreamInfo.parse; every null
 * return records a code in errorCode. onPostExecute reports that code with the stored url, then
 * hands the result, possibly null, to handleStreamInfo. url and errorCode are written in
 * doInBackground and read only in onPostExecute.
 */
package net.mivorio.dev260045.app406940;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's /7.html page (same scheme, host and port as
 * the stream URL). Delivers the StreamInfo, or null when the page cannot be had or read; before
 * that null it tells onError the URL given to execute() and why (the ERROR_ codes).
 */
public class StreamStatusTask extends TrackInfoTask<String, StreamInfo>
{
    private static final int TIMEOUT_MS = 5000;
    /**
     * Caps the body read, so a server that sends audio instead of the page still stops after 16
     * KiB.
     */
    private static final int MAX_BYTES = 16 * 1024;

    // The page came but holds no status line: the server is no SHOUTcast server.
    private static final int ERROR_NOT_STATUS_PAGE = -1;
    // The page could not be read (I/O error, timeout): may work later.
    private static final int ERROR_IO = -2;
    // The server answered with an HTTP status other than 200.
    private static final int ERROR_HTTP_STATUS = -3;
    // Anything else, e.g. a malformed URL.
    private static final int ERROR_OTHER = -4;

    // Told the result on the main thread; handleCancel instead when the task was cancelled.
    public interface Callbacks
    {
        void handleStreamInfo(StreamInfo streamInfo);

        default void handleCancel() {
        }

        // Told before a null result: the URL given to execute() and a code (-1 no status page, -2 I/O, -3 HTTP status, -4 other).
        default void onError(String url, int code) {
        }
    }

    private final Callbacks callbacks;
    private String url;
    /**
     * Set on every path that returns null; it stays 0 when a StreamInfo is returned.
     */
    private int errorCode;

    /**
     * callbacks is used with no null check in onPostExecute and onCancelled, so it must not be
     * null.
     */
    public StreamStatusTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps scheme, host and port and replaces the path: a stream on port 8000 at /live
            // gives /7.html on the same host and port 8000. A port of -1 (none given) makes the
            // page URL use the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // A scheme other than http or https gives a ClassCastException, which is reported as
            // ERROR_OTHER.
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers send the stream itself to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a connection failure or timeout here is an
            // IOException, reported as ERROR_IO.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            String body = readAtMost(connection.getInputStream(), MAX_BYTES);
            // Tags are removed first, e.g. "<body>3,1,9,100,5,128,Song</body>" becomes the bare
            // status line.
            StreamInfo streamInfo = StreamInfo.parse(body.replaceAll("<[^>]*>", ""));
            if (streamInfo == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return streamInfo;
        } catch (MalformedURLException e) {
            errorCode = ERROR_OTHER;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } catch (RuntimeException e) {
            errorCode = ERROR_OTHER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAtMost(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Each read asks for no more than the room left under max: with max 16384 and 12288
            // bytes held, it asks for min(4096, 4096). The loop stops at max or at end of stream.
            while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any byte
            // sequence.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (streamInfo == null) {
            // onError comes first, so a listener has recorded the failure before it sees the null
            // result.
            callbacks.onError(url, errorCode);
        }
        callbacks.handleStreamInfo(streamInfo);
    }

    @Override
    protected void onCancelled() {
        callbacks.handleCancel();
    }
}
