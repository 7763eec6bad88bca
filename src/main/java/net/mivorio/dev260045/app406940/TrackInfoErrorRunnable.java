/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio187500 radio;

    TrackInfoErrorRunnable(Radio187500 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        // Dismiss the progress dialog before reporting the failure
        radio.removeDialog(3); // TRACK_INFO_PROGRESS_DIALOG

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
