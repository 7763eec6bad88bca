/*
 * A background task that reads track tags from an asset's slice of the packed file with
 * MediaMetadataRetriever. It hands the result, on the main thread, to whichever of the two
 * callbacks the chosen constructor set; the other field stays null.
 */
package net.mivorio.dev260045.app406940;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file shipped in the assets, from its file descriptor, then
 * closes the descriptor. Delivers like StreamInfoTask: the tags to an InfoCallback;
 * StreamInfo.empty() to a Callbacks; null to either when the metadata cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final StreamInfoTask.Callbacks callbacks;
    private final InfoCallback infoCallback;

    public AssetInfoTask(StreamInfoTask.Callbacks callbacks) {
        this.callbacks = callbacks;
        this.infoCallback = null;
    }

    public AssetInfoTask(InfoCallback infoCallback) {
        this.callbacks = null;
        this.infoCallback = infoCallback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the packed
            // application file rather than at a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, failures included, so
            // the task owns the descriptor once it has been passed in.
            StreamInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        StreamInfoTask.deliver(trackInfo, callbacks, infoCallback);
    }

    @Override
    protected void onCancelled() {
        // Only the Callbacks form hears about cancellation; an InfoCallback gets no call at all
        // when the task is cancelled.
        if (callbacks != null) {
            callbacks.handleCancel();
        }
    }
}
