package net.mivorio.dev260045.app406940;

/**
 * The playback service. Only the player state type that Playlist names is here; the service
 * itself is written with the playback issue.
 */
public class AudioService {

    /** Player state, copied onto the playlist the service plays. */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }
}
