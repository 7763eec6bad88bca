/*
 * Failure path for a Radio212918 track-info lookup; it runs with the activity that owns dialog 3
 * and serves as the toast's context.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio212918ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3, then reports the failure with a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio212918ErrorRunnable(Radio212918 radio)
    {
        this.radio = radio;
    }

    final Radio212918 radio;
}
