/*
 * Failure handler for a Radio254428 track-info request; it leaves the pending task, item and track
 * fields untouched, and besides closing dialog 3 its only effect is a long toast.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio254428ErrorRunnable implements Runnable {
    final Radio254428 radio;

    Radio254428ErrorRunnable(Radio254428 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Removes dialog 3 and reports the failure with a long toast.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
