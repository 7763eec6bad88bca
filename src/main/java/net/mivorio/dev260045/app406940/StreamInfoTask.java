package net.mivorio.dev260045.app406940;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a remote (not live) audio file's metadata. A file has no stream status: the screens that
 * use this show its title and description only (they blank artist, album and year), so a file
 * whose metadata opens gives StreamInfo.empty(), and one that cannot be read gives null.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    // Told the result on the main thread; handleCancel instead when the task was cancelled.
    public interface Callbacks
    {
        void handleStreamInfo(StreamInfo streamInfo);

        void handleCancel();
    }

    private final Callbacks callbacks;

    public StreamInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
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
