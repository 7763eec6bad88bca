/*
 * Reads the player mode stored under KEY_PLAYER_MODE in the default shared preferences; the class
 * has only static members and cannot be instantiated.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /**
     * The player mode the user chose (stored by its name); STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException when the stored string is not a PlayerMode
        // constant name; the STREAM default applies only when the key is absent.
        return PlayerMode.valueOf(prefs.getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
