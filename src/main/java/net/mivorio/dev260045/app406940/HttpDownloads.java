/*
 * Static steps for one HTTP download, used in order. openConnection sends the request and rejects
 * non-2xx answers, hasUnacceptableContentType lets the caller refuse a body by MIME type, and
 * downloadToFile streams the body to disk. The listener is the only channel back: it sizes the
 * copy buffer, learns the total length, and is polled after each full buffer and at the end, where
 * a true answer ends the copy. downloadToFile disconnects on every path, so the connection cannot
 * be reused afterwards.
 */
package net.mivorio.dev260045.app406940;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP download steps used by FileDownloader: open a connection, check its content type and copy
 * its body into a file, reporting progress to a DownloadListener that can also stop the copy.
 */
public final class HttpDownloads
{
    public interface DownloadListener
    {
        /** Bytes read between two progress reports. */
        int getBufferSize();

        /** The length of the body, 0 when unknown; set before getBufferSize is asked. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean reportProgress(long bytesRead);
    }

    private HttpDownloads()
    {
    }

    /**
     * Connects and returns the connection once the server answered with a 2xx status; any other
     * status is an IOException carrying it. extraHeaders may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        // A malformed URL surfaces as MalformedURLException, which is an IOException, so callers
        // handle a single exception type.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection http = (HttpURLConnection)connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        // Headers have to be set before getResponseCode below, because that call sends the
        // request. Extra headers are applied after Accept, so an "Accept" key among them replaces
        // it.
        if (acceptHeader != null)
            http.setRequestProperty("Accept", acceptHeader);
        if (extraHeaders != null)
        {
            for (Map.Entry<String, String> header : extraHeaders.entrySet())
                http.setRequestProperty(header.getKey(), header.getValue());
        }
        int code = http.getResponseCode();
        if (code < 200 || code > 299)
        {
            String message = http.getResponseMessage();
            // Disconnecting before the throw means a rejected response never leaves its connection
            // open; only a successful connection is returned, still open.
            http.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return http;
    }

    /**
     * Compares the response's MIME type, without parameters and ignoring case, with the list.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
    {
        String type = connection.getContentType();
        // A response with no Content-Type header is treated as acceptable.
        if (type == null)
            return false;
        // Example: "Audio/MPEG; charset=x" becomes "Audio/MPEG", which then matches "audio/mpeg"
        // in the list.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        type = type.trim();
        for (String unacceptable : unacceptableMimeTypes)
        {
            if (type.equalsIgnoreCase(unacceptable))
                return true;
        }
        return false;
    }

    /**
     * Copies the body into a temporary file beside dest and moves it to dest only when whole, so
     * dest never holds part of a download. When the listener stops the copy, the partial data is
     * deleted and dest is left as it was. The connection is closed in every case.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, DownloadListener listener) throws IOException
    {
        // getAbsoluteFile lets a bare file name still yield its directory. A failed mkdirs is not
        // checked here; it shows up later when the FileOutputStream cannot be opened.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        File temp = new File(dest.getPath() + ".part");
        long total = 0;
        try
        {
            // A missing header gives null, which parseLong rejects with NumberFormatException just
            // like a malformed value, so total stays 0. A negative length is clamped to 0 below.
            total = Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e)
        {
            // Unknown length
        }
        listener.setTotalBytes(Math.max(total, 0));
        // The buffer size is read after setTotalBytes, as the listener contract requires, so the
        // size may depend on the length.
        byte[] buffer = new byte[listener.getBufferSize()];
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try
        {
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            long bytesRead = 0;
            int filled = 0;
            boolean stopped = false;
            int count;
            // read may return fewer bytes than asked, so the loop keeps filling one buffer and
            // reports only when it is full. With a 4096-byte buffer and a 10000-byte body, reports
            // come at 4096 and 8192, then the tail step reports 10000.
            while (!stopped && (count = in.read(buffer, filled, buffer.length - filled)) >= 0)
            {
                filled += count;
                if (filled == buffer.length)
                {
                    out.write(buffer, 0, filled);
                    bytesRead += filled;
                    filled = 0;
                    stopped = listener.reportProgress(bytesRead);
                }
            }
            // The tail is written and reported even when empty, so the listener gets a final call
            // with the full count unless it had already stopped.
            if (!stopped)
            {
                out.write(buffer, 0, filled);
                bytesRead += filled;
                stopped = listener.reportProgress(bytesRead);
            }
            // Closing before the rename puts all bytes on disk before the move. Nulling the stream
            // keeps finally from closing it a second time.
            out.close();
            out = null;
            if (!stopped)
            {
                // If the move fails, this throws with complete still false, and finally then
                // deletes the .part file.
                if (!temp.renameTo(dest))
                    throw new IOException("Unable to move " + temp + " to " + dest);
                complete = true;
            }
        } finally
        {
            close(in);
            close(out);
            connection.disconnect();
            // Runs on success, on stop and on exception alike. The temp file is kept only after it
            // has been moved to dest.
            if (!complete)
                temp.delete();
        }
    }

    private static void close(Closeable stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        } catch (IOException e)
        {
            // Nothing more to do with it
        }
    }
}
