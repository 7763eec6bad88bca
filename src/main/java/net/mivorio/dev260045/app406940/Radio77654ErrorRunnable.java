/*
 * Runs when a track info lookup fails on radio: removes dialog 3 and shows a long toast saying
 * track info could not be got.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77654ErrorRunnable implements Runnable {
    final Radio77654 radio;

    Radio77654ErrorRunnable(Radio77654 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first so it does not stay open over the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
