/*
 * doInBackground points a MediaMetadataRetriever at urls[0] with no extra headers, reads tags
 * through TrackInfo.read and always releases the retriever. onPostExecute hands the result to
 * deliver. onCancelled reaches only a Callbacks listener. Each constructor sets one listener and
 * leaves the other null.
 */
package net.mivorio.dev260045.app406940;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote (not live) audio file's metadata. An InfoCallback is told the file's tags. A
 * Callbacks is told a StreamInfo instead: a file has no stream status, and the screens that use
 * it show its title and description only (they blank artist, album and year), so a file whose
 * metadata opens gives StreamInfo.empty(). Either is told null when the file cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    // Told the result on the main thread; handleCancel instead when the task was cancelled.
    public interface Callbacks
    {
        void handleStreamInfo(StreamInfo streamInfo);

        default void handleCancel() {
        }
    }

    private final Callbacks callbacks;
    private final InfoCallback infoCallback;

    public StreamInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
        this.infoCallback = null;
    }

    public StreamInfoTask(InfoCallback infoCallback) {
        this.callbacks = null;
        this.infoCallback = infoCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used; a source that cannot be opened or read shows up as a
            // RuntimeException and becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Any exception from release is swallowed, since a throw inside the finally block would
     * replace the result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(trackInfo, callbacks, infoCallback);
    }

    // Tells the file's tags to whichever listener the task was given.
    static void deliver(TrackInfo trackInfo, Callbacks callbacks, InfoCallback infoCallback) {
        // callbacks wins: when it is set, infoCallback is never called.
        if (callbacks != null) {
            callbacks.handleStreamInfo(trackInfo != null ? StreamInfo.empty() : null);
        } else {
            infoCallback.onTrackInfo(trackInfo);
        }
    }

    @Override
    protected void onCancelled() {
        // An InfoCallback is not told of cancellation at all.
        if (callbacks != null) {
            callbacks.handleCancel();
        }
    }
}
