package net.mivorio.dev260045.app406940;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's /7.html page (same scheme, host and port as
 * the stream URL). Delivers the StreamInfo, or null when the page cannot be had or read.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, StreamInfo>
{
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BYTES = 16 * 1024;

    // Told the result on the main thread; handleCancel instead when the task was cancelled.
    public interface Callbacks
    {
        void handleStreamInfo(StreamInfo streamInfo);

        void handleCancel();
    }

    private final Callbacks callbacks;

    public StreamInfoTask2(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers send the stream itself to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String body = readAtMost(connection.getInputStream(), MAX_BYTES);
            return StreamInfo.parse(body.replaceAll("<[^>]*>", ""));
        } catch (IOException | RuntimeException e) {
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
            while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        callbacks.handleStreamInfo(streamInfo);
    }

    @Override
    protected void onCancelled() {
        callbacks.handleCancel();
    }
}
