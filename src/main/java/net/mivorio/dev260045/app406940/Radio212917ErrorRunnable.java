/*
 * Holds only the activity, which owns dialog 3 and serves as the toast's context when the failure
 * is reported.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio212917ErrorRunnable implements Runnable {

    final Radio212917 outer;

    Radio212917ErrorRunnable(final Radio212917 context) {
        this.outer = context;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
