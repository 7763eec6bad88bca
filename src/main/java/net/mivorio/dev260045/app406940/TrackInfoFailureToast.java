package net.mivorio.dev260045.app406940;

import android.widget.Toast;

/** Instances of this class are used to display a "could not get track info" error to the user.
 *
 */
final class TrackInfoFailureToast implements Runnable
{
    private final Radio77655 owner;

    TrackInfoFailureToast(Radio77655 aOwner)
    {
        this.owner = aOwner;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        // As a Runnable this can be posted to the UI thread, where a Toast must be created. Dialog
        // 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
