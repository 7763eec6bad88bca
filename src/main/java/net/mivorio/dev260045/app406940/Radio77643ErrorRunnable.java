/*
 * Runnable that removes owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * text.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77643ErrorRunnable
        implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();

    }

    Radio77643ErrorRunnable( final Radio77643 owner )
    {
        this.owner = owner;
    }

    final Radio77643 owner;
}
