/*
 * A single-method callback through which the info tasks deliver their result, which may be null.
 */
package net.mivorio.dev260045.app406940;

/**
 * Told on the main thread the tags AssetInfoTask or StreamInfoTask read from an audio file, or
 * null when the file's metadata could not be read.
 */
public interface InfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
