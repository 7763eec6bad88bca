/*
 * Closes dialog 3 on the Radio187503 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio187503ErrorRunnable implements Runnable {
	final Radio187503 radio;

	Radio187503ErrorRunnable(Radio187503 radio187503) {
		radio = radio187503;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
