/*
 * Failure path for a Radio77658 track info lookup: no track info field is touched; only dialog 3
 * goes and a long toast appears.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77658ErrorRunnable implements Runnable {

	Radio77658ErrorRunnable(Radio77658 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Removes dialog 3 and reports the failure.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio77658 radio;
}
