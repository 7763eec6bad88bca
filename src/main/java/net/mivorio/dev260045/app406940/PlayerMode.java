package net.mivorio.dev260045.app406940;

/**
 * How the user wants tracks played; the screens read it from PodcastPreferences when they start.
 */
public enum PlayerMode {
    /** Tracks are streamed from their URL (or played from the assets). */
    STREAM
}
