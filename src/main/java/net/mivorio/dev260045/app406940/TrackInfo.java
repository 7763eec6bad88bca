/*
 * Builds a TrackInfo from a retriever, trimming each tag and turning a missing one into an empty
 * string, so callers never see null.
 */
package net.mivorio.dev260045.app406940;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of an audio file (asset or remote), as read by AssetInfoTask
 * and StreamInfoTask for an InfoCallback. A tag the file lacks is "".
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;

    // Reads the tags from a retriever whose data source is set; the year falls back to the date.
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The length check is enough because tag never returns null; a year of only spaces also
        // falls back to the date tag.
        if (info.year.length() == 0) {
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
