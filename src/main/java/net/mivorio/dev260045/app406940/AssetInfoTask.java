package net.mivorio.dev260045.app406940;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens the metadata of an audio file shipped in the assets, from its file descriptor, then
 * closes the descriptor. Delivers like StreamInfoTask: StreamInfo.empty() when the metadata
 * opens, null when it cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, StreamInfo>
{
    private final StreamInfoTask.Callbacks callbacks;

    public AssetInfoTask(StreamInfoTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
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
