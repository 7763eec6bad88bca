/*
 * Failure path of a track-info request for Radio254427; it touches no track-info fields, so
 * whatever they held before stays in place.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio254427ErrorRunnable implements Runnable {
    final Radio254427     radio;

    Radio254427ErrorRunnable(Radio254427 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
