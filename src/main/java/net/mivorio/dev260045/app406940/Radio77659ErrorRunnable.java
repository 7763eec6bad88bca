/*
 * Failure path for a Radio77659 lookup: the waiting dialog is removed and a long toast shown,
 * while the track info fields and showingTrackInfo stay as they were.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

/**
 * Ends the wait without showing the info dialog and tells the user the lookup failed.
 */
final class Radio77659ErrorRunnable implements Runnable {

    Radio77659ErrorRunnable(final Radio77659 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track information
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77659 radio;
}
