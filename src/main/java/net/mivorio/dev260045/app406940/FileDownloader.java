/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread, and reports
 * each stage by local broadcast. Each broadcast carries the requesting intent's extras.
 * onHandleIntent reads the request and calls downloadFile, which holds a Wi-Fi lock while
 * HttpDownloads streams the data to disk. The inner ProgressReporter broadcasts byte counts as the
 * copy runs. Cancel intents are handled in onStartCommand on the main thread, which sets the
 * volatile cancelled flag and the reporter's flag. The worker checks those flags through
 * reportProgress and after the download. sourceUri and timestamp identify the running download, so
 * a cancel can be matched against it.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread when
     * matching cancels, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; it decides whether a finished download is reported
     * as cancelled.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Created anew for each download in downloadFile; kept as a field so onStartCommand and
     * onDestroy can flag it as cancelled.
     */
    ProgressReporter progressReporter;

    /**
     * Cancel intents are acted on in onStartCommand; onHandleIntent drops them when they reach the
     * queue.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app406940.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406940.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406940.FileDownloader.broadcast.ERROR";

    /**
     * Keys for both requests and broadcasts; broadcasts copy the requester's extras first, then
     * overwrite these keys with current values.
     */
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app406940.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app406940.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app406940.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app406940.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app406940.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app406940.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app406940.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app406940.extra.TIMESTAMP";


    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flag both so that a download still in flight stops reporting progress and ends as
        // cancelled when the service is torn down.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Already handled in onStartCommand; there is nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp was given, and the cancel matching treats that as matching any
        // cancel request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File result;
        if (sourceUri == null || toPath == null)
        {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else
        {
            result = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
            // A cancel during the download takes priority over any result, so a partial file is
            // reported as cancelled rather than downloaded. A null result without a cancel has
            // already sent its error from downloadFile.
            if (cancelled)
            {
                broadcastCancelled(sourceUri, intent);
            } else if (result != null)
            {
                broadcastDownloaded(sourceUri, result.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                boolean matched;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download does not apply to it.
                matched = timestamp == 0 || ts == 0 || ts >= timestamp;
                // A null FROM_URI cancels whatever is running. Otherwise the URI must equal the
                // current sourceUri and the timestamps must match. For example, with a current
                // timestamp of 100, a cancel with ts 90 is ignored, while ts 100 or ts 0 applies.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && matched))
                {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags; the
                    // worker can still be inside downloadFile at this point.
                    stopSelf();
                }
            }
        }
        // Every intent is passed on, cancels included, and so queued for onHandleIntent, which
        // skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String source, String dest, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean shouldOverwriteExisting, Intent sourceIntent)
    {
        if (source == null || dest == null)
            return null;
        File destFile = new File(dest);
        // A directory destination gets a file name guessed from the URL, so a URL ending in /a.zip
        // becomes dir/a.zip.
        if (destFile.isDirectory())
        {
            String name = URLUtil.guessFileName(source, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, name);
        }
        // With overwrite off, an existing file is returned untouched, and onHandleIntent reports
        // it as downloaded without any network access.
        if (!shouldOverwriteExisting && destFile.exists())
        {
            return destFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }
            String validDest = destFile.getAbsolutePath();
            sendDownloadingBroadcast(source, validDest, sourceIntent);
            // Read data from the URL and store to disk.
            progressReporter = new ProgressReporter(source, new Intent(sourceIntent));
            ProgressReporter listener = progressReporter;
            if (source == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection uc = HttpDownloads.openConnection(source, acceptHeader, null, 30000, 60000);
            if (uc != null)
            {
                // FileNotFoundException is an IOException, so a rejected content type takes the
                // catch path below: an error broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpDownloads.hasUnacceptableContentType(uc, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloads.downloadToFile(uc, destFile, listener);
            }
            return destFile;
        } catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(source, e.getMessage(), sourceIntent);
            return null;
        } finally
        {
            // Runs on success and on failure; isHeld covers the case where acquire threw and the
            // lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            // Receivers see whatever extras the caller attached; the FROM_URI and TO_PATH puts
            // that follow replace the copied values with the resolved ones.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the request
     * intent, so the copied extras depend on the caller.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for missing parameters from onHandleIntent, and from downloadFile with the IOException
     * message as the error text.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpDownloads callbacks into progress broadcasts; it holds a copy of the request
     * intent so later changes to the original do not affect it.
     */
    private final class ProgressReporter implements HttpDownloads.DownloadListener
    {
        private String sourceUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String uri, Intent intent)
        {
            sourceUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // Returns 5% of the total, but never less than 2 MiB (2,097,152 bytes). A
            // 100,000,000-byte total gives 5,000,000, a 10,000,000-byte total gives 2,097,152, and
            // an unknown total of 0 also gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long newTotal)
        {
            // Stays 0 until set; the value feeds both buffer sizing and the TOTAL_BYTES extra.
            totalBytes = newTotal;
        }

        @Override
        public final boolean reportProgress(long bytesRead)
        {
            // Once cancelled, nothing more is broadcast, and the returned flag passes the cancel
            // back to the caller.
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, sourceUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }

}
