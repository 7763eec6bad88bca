/*
 * Runnable that removes dialog 3 from radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Radio212916 radio;

	TrackInfoErrorToast(Radio212916 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
