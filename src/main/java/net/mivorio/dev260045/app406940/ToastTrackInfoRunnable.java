/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class ToastTrackInfoRunnable implements Runnable
{
	final Radio77592 owner;

	ToastTrackInfoRunnable(Radio77592 radio77592)
	{
		owner = radio77592; 
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
